/*
 * Shows the detail screen for one crawled novel and starts reading or downloading it. On the first
 * fillListView, when the site has a novel-info rule, the fragment opens an AsyncTaskDialog with
 * itself as the task. doInBackground fetches the info page and writes any non-empty fields into
 * the shared CrawlNovel; onSuccess sets loaded and refreshes the list, and a failure or cancel
 * leaves the screen. The list then offers the introduction, online chapters, and either a download
 * or building a file from chapters, depending on which URLs the novel has. Downloads end in
 * BookStoreListActivity.addBookToDownloads, with a file name made from the novel name and a
 * suffix.
 */
package com.elvator.newcrawler;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import com.elvator.book.BookStoreListActivity;
import com.elvator.book.R;
import com.elvator.book.command.BookCommandItem;
import com.elvator.book.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.book.post.HttpMethods;
import com.elvator.book.post.QueryResponse;
import com.elvator.book.post.QueryResponseIAsyncPostTask;
import com.elvator.common.CmdItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.ListItem;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.newcrawler.bean.CrawlDownload;
import com.elvator.newcrawler.bean.CrawlNovel;
import com.elvator.newcrawler.bean.Download;
import com.elvator.newcrawler.bean.NovelInfo;
import com.elvator.newcrawler.bean.SourceSite;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NovelInfoFragment extends CommonListFragment implements IAsyncTask {

    /**
     * The novel object passed in by the caller; doInBackground writes fetched details into this
     * same instance, so the caller sees the changes.
     */
    private final CrawlNovel novel;
    private final SourceSite source;
    /**
     * Set only by onSuccess; until then fillListView starts the info load instead of listing
     * commands.
     */
    private boolean loaded = false;
    /**
     * The site's detail-page rules; when null, the info page is never fetched and the list is
     * built from search data alone.
     */
    private final NovelInfo novelInfo;

    /**
     * novelInfo is read once here, so later changes to the site's rule do not reach this fragment.
     */
    public NovelInfoFragment(CommonListActivity context, SourceSite crawlerSource, CrawlNovel sourceNovel) {
        super(context);
        source = crawlerSource;
        novel = sourceNovel;
        novelInfo = source.getNovelInfo();
    }

    /**
     * Picks one of three download routes: a server query for source id 31; the novel's download
     * URL taken as the file when the site has no download rule; or a download page scraped into
     * one or more lines.
     */
    private void startDownload() {
        if (source.getSource().getId() == 31) {
            final BaseItem item = new BaseItem();
            // The request names a server-side method and passes the novel's info URL as its id;
            // the returned items are attached to item, which then supplies the download link.
            item.setMethod("ZXCSDownloadBookEnum");
            item.setId(novel.getInfoUrl());

            HttpMethods.querySourceDetail(mActivity, item, new QueryResponseIAsyncPostTask<LiveUrlData>() {
                @Override
                public void onJsonParse(String result) {
                    response = JSON.parseObject(result, new TypeReference<QueryResponse<LiveUrlData>>() {
                    });
                }

                @Override
                public void onComplete() {
                    item.setDatas(response.getItems());
                    String downloadUrl = item.getDownloadUrl();
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        downloadUrl(downloadUrl);
                    } else {
                        Fusion.syncTTS("获取下载链接失败");
                    }
                }
            });

            return;
        }

        String downloadUrl = novel.getDownloadUrl();
        final Download download = source.getDownload();
        // Without a download rule, the download URL is treated as the file itself.
        if (download == null) {
            Log.d("--downloadurl:" + downloadUrl);
            String suffix = getFileSuffix(downloadUrl);
            Log.d("--suffix:" + suffix);
            // The regex removes colon, asterisk, question mark, angle brackets, pipe and space
            // from the name, so A: B? becomes AB before the suffix is added.
            BookStoreListActivity.addBookToDownloads(mActivity, downloadUrl, novel.getName(), novel.getName().replaceAll("[\\:*?<>| ]", "") + suffix, source.getSource().getName());
        } else {
            AsyncTaskDialog.open(mActivity, null, "获取下载链接", new IAsyncTask() {
                private final List<CrawlDownload> lines = new ArrayList<>();

                @Override
                public Integer doInBackground(AsyncTaskDialog dialog) {
                    try {
                        // Lines without a scraped name are numbered in page order, counting only
                        // nameless lines: of three lines where only the second has a name, the
                        // first becomes 线路1 and the third 线路2.
                        int unnamedNumber = 1;
                        Document doc = CrawlUtils.getDocument(downloadUrl);
                        Elements list = doc.select(download.getList());
                        for (Element element : list) {
                            String lineName = CrawlUtils.extractFromElement(element, download.getName());
                            String url = CrawlUtils.extractFromElement(element, download.getUrl());
                            // Elements whose URL rule resolves to nothing are skipped entirely and
                            // do not use up a number.
                            if (!TextUtils.isEmpty(url)) {
                                if (TextUtils.isEmpty(lineName)) {
                                    lineName = "线路" + unnamedNumber;
                                    unnamedNumber++;
                                }
                                CrawlDownload sourceDownload = new CrawlDownload();
                                sourceDownload.setName(lineName);
                                sourceDownload.setUrl(url);
                                lines.add(sourceDownload);
                            }
                        }
                        // An empty result is reported as failure, so chooseDownloadLine is reached
                        // only with at least one line.
                        if (lines.isEmpty()) return -1;
                        return 200;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return -1;
                }

                @Override
                public boolean onSuccess() {
                    chooseDownloadLine(lines);
                    return true;
                }

                @Override
                public void onCanceled() {

                }

                @Override
                public boolean onFail(int code) {
                    return false;
                }
            });
        }
    }

    /**
     * Reached only from the scraped-line route, where source.getDownload() is non-null; a suffix
     * set on the download rule overrides the one guessed from the URL.
     */
    private void downloadLine(CrawlDownload line) {
        Download download = source.getDownload();
        String downloadUrl = line.getUrl();
        Log.d("--downloadurl:" + downloadUrl);
        String suffix = download.getSuffix();
        if (TextUtils.isEmpty(suffix))
            suffix = getFileSuffix(downloadUrl);
        Log.d("--suffix:" + suffix);
        BookStoreListActivity.addBookToDownloads(mActivity, downloadUrl, novel.getName(), novel.getName().replaceAll("[\\:*?<>| ]", "") + suffix, source.getSource().getName());
    }

    /**
     * Used for the source id 31 route, where the suffix always comes from the URL.
     */
    private void downloadUrl(String downloadUrl) {
        Log.d("--downloadurl:" + downloadUrl);
        String suffix = getFileSuffix(downloadUrl);
        Log.d("--suffix:" + suffix);
        BookStoreListActivity.addBookToDownloads(mActivity, downloadUrl, novel.getName(), novel.getName().replaceAll("[\\:*?<>| ]", "") + suffix, source.getSource().getName());
    }

    /**
     * A single line starts at once; two or more open a picker whose entries are the CrawlDownload
     * objects themselves, so a click casts back and downloads that line.
     */
    private void chooseDownloadLine(final List<CrawlDownload> downloadLines) {
        if (downloadLines.size() == 1) {
            CrawlDownload line = downloadLines.get(0);
            downloadLine(line);
        } else {
            mActivity.enter(new CommonListFragment(mActivity) {
                @Override
                public String getPromptText() {
                    return "下载线路选择";
                }

                @Override
                public void fillListView(List<ListItem> list) {
                    list.addAll(downloadLines);
                }

                @Override
                public void onDataItemClicked(ListItem item) {
                    CrawlDownload line = (CrawlDownload) item;
                    downloadLine(line);
                }
            });
        }
    }

    /**
     * Looks at the last dot and the three characters after it, returning .rar or .zip in lower
     * case and .txt otherwise: book.ZIP gives .zip, and book.zip?id=1 still gives .zip. A URL with
     * no dot, with fewer than three characters after the last dot, or a null URL throws inside the
     * try and falls back to .txt.
     */
    private String getFileSuffix(String url) {
        try {
            int index = url.lastIndexOf(".");
            String suffix = url.substring(index, index + 4);
            if (suffix.equalsIgnoreCase(".rar") || suffix.equalsIgnoreCase(".zip")) {
                return suffix.toLowerCase(Locale.ENGLISH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ".txt";
    }

    /**
     * Builds a file from the chapters when the novel has a chapter URL but no download link. After
     * the user confirms, the chapter list is parsed in the background. When it is non-empty, it is
     * passed with the chapter rule, the novel and 0 to a CrawlNovelReader, which is queued with
     * NovelmakeService.
     */
    private void makeNovel() {
        ConfirmDialog.open(mActivity, "该书籍暂未提供下载链接，我们将按顺序加载书籍章节并制作成文件，从而实现下载功能，这将需要一定的时间及流量，建议在连接WiFi时下载该书籍，您是否确认下载？", new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    AsyncTaskDialog.open(mActivity, null, "加载章节信息", new IAsyncTask() {
                        private final Chapter chapter = source.getChapter();
                        private List<CrawlChapter> chapters;

                        @Override
                        public Integer doInBackground(AsyncTaskDialog dialog) {
                            try {
                                // A parse failure leaves chapters null, which is reported the same
                                // way as an empty list.
                                chapters = CrawlUtils.parseChapters(novel, chapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (chapters != null && !chapters.isEmpty()) {
                                return 200;
                            }
                            return -1;
                        }

                        @Override
                        public boolean onSuccess() {
                            NetNovelRead read = new CrawlNovelReader(chapter, novel, chapters, 0);
                            read.setWebSite(source.getSource().getName());
                            NovelmakeService.addToDownloads(mActivity, read);
                            return true;
                        }

                        @Override
                        public void onCanceled() {
                            Log.d("---------------------get chapter list canceled!");
                        }

                        @Override
                        public boolean onFail(int code) {
                            return false;
                        }
                    });
                }
            }
        });
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        try {
            // Every detail rule is applied to the whole page; extractFromElement swallows its own
            // errors, so only a failed fetch reaches the catch and returns -1.
            Document doc = CrawlUtils.getDocument(novel.getInfoUrl());

            String name = CrawlUtils.extractFromElement(doc, novelInfo.getName());
            String author = CrawlUtils.extractFromElement(doc, novelInfo.getAuthor());
            String type = CrawlUtils.extractFromElement(doc, novelInfo.getType());
            String intro = CrawlUtils.extractFromElement(doc, novelInfo.getIntro());
            String lastUpdate = CrawlUtils.extractFromElement(doc, novelInfo.getLastUpdate());
            String wordsCount = CrawlUtils.extractFromElement(doc, novelInfo.getWordsCount());
            String lastChapter = CrawlUtils.extractFromElement(doc, novelInfo.getLastChapter());
            String status = CrawlUtils.extractFromElement(doc, novelInfo.getStatus());
            String chaptersUrl = CrawlUtils.extractFromElement(doc, novelInfo.getChaptersUrl());
            String downloadUrl = CrawlUtils.extractFromElement(doc, novelInfo.getDownloadUrl());
            // Only non-empty values replace the search-result fields, so a rule that finds nothing
            // keeps what the list page supplied.
            if (!TextUtils.isEmpty(name))
                novel.setName(name);
            if (!TextUtils.isEmpty(author))
                novel.setAuthor(author);
            if (!TextUtils.isEmpty(type))
                novel.setType(type);
            if (!TextUtils.isEmpty(intro))
                novel.setIntro(intro);
            if (!TextUtils.isEmpty(lastUpdate))
                novel.setLastUpdate(lastUpdate);
            if (!TextUtils.isEmpty(wordsCount))
                novel.setWordsCount(wordsCount);
            if (!TextUtils.isEmpty(lastChapter))
                novel.setLastChapter(lastChapter);
            if (!TextUtils.isEmpty(status))
                novel.setStatus(status);
            if (!TextUtils.isEmpty(chaptersUrl))
                novel.setChaptersUrl(chaptersUrl);
            if (!TextUtils.isEmpty(downloadUrl))
                novel.setDownloadUrl(downloadUrl);
            return 200;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public boolean onSuccess() {
        // loaded is set first so that fillListView, when the list is rebuilt, lists commands
        // instead of starting another load.
        loaded = true;
        refreshListView();
        Fusion.syncTTS("加载成功");
        return true;
    }

    @Override
    public void onCanceled() {
        // Cancelling or failing the info load leaves the screen, because fillListView adds nothing
        // until loaded is true.
        mActivity.back();
    }

    @Override
    public boolean onFail(int code) {
        mActivity.back();
        return false;
    }

    @Override
    public String getPromptText() {
        return "小说：" + novel.getName() + "详细信息列表";
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Commands are listed once details are loaded, or straight away when the site has no info
        // rule; otherwise the list is left empty and the info load starts with this fragment as
        // its task.
        if (loaded || novelInfo == null) {
            list.add(new BookCommandItem(R.string.noveltype, mActivity.getString(R.string.noveltype) + "：" + novel.getType()));
            list.add(new BookCommandItem(R.string.introduction, mActivity, novel.getIntro()));
            // The checks test for null, not empty text, so an empty chapter URL still shows the
            // online-reading item.
            if (novel.getChaptersUrl() != null) {
                list.add(new BookCommandItem(R.string.menu_online, mActivity));
            }

            // The download choice is exclusive: a download URL wins, then building from chapters,
            // then the source id 31 route, so at most one of download or build-from-chapters
            // appears.
            if (novel.getDownloadUrl() != null) {
                list.add(new BookCommandItem(R.string.download, mActivity));
            } else if (novel.getChaptersUrl() != null) {
                list.add(new BookCommandItem(R.string.novel_make, mActivity));
            } else if (source.getSource().getId() == 31) {
                list.add(new BookCommandItem(R.string.download, mActivity));
            }
        } else {
            AsyncTaskDialog.open(mActivity, null, "加载小说信息", NovelInfoFragment.this);
        }
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        switch (item.cmdStrId) {
            case R.string.introduction:
                String description = novel.getIntro();
                // An empty introduction does nothing on click.
                if (!Fusion.isEmpty(description)) {
                    Intent intent = new Intent(mActivity, ContentDetailView.class);
                    intent.putExtra("ContentDetail", description);
                    mActivity.startActivity(intent);
                }
                break;
            case R.string.menu_online:
                // Online reading passes the same source and novel, including any fields updated by
                // the info load, to ChapterListFragment.
                mActivity.enter(new ChapterListFragment(mActivity, source, novel));
                break;
            case R.string.download:
                startDownload();
                break;
            case R.string.novel_make:
                makeNovel();
                break;
            default:
                break;
        }
    }
}
