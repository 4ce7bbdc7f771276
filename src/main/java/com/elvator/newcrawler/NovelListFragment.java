/*
 * Crawls one category or search listing of a source site and lists the novels found, page by page.
 * With novels still null, fillListView calls loadNovels, which opens a task dialog with this
 * fragment as its task. doInBackground fetches the page, turns each element matched by the rule's
 * list selector into a CrawlNovel, and reads the page count. onSuccess rebuilds the list from all
 * novels gathered and advances page, while onFail and onCanceled step back. The load-more item
 * repeats this for the next page.
 */
package com.elvator.newcrawler;

import android.text.TextUtils;

import com.elvator.book.R;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.newcrawler.bean.Cate;
import com.elvator.newcrawler.bean.CrawlNovel;
import com.elvator.newcrawler.bean.Novel;
import com.elvator.newcrawler.bean.SourceSite;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

public class NovelListFragment extends CommonListFragment implements IAsyncTask {
    private final SourceSite site;
    private final Cate cate;
    private final String encoding;
    /**
     * Selectors for this category, looked up once from the site and used by every extraction.
     */
    private final Novel novelRule;

    private String keyword;
    /**
     * Null until the first load; afterwards the same list grows with each page, so it holds every
     * novel shown.
     */
    private List<CrawlNovel> novels;

    /**
     * page is the next page to fetch; totalPage stays -1 until a count is parsed, which hides the
     * load-more item.
     */
    private int page = 1;
    private int totalPage = -1;

    public NovelListFragment(CommonListActivity mActivity, SourceSite site, Cate cate) {
        this(mActivity, site, cate, null);
    }

    public NovelListFragment(CommonListActivity mActivity, SourceSite site, Cate cate, String keyword) {
        super(mActivity);
        this.site = site;
        this.cate = cate;
        this.keyword = keyword;

        encoding = site.getSource().getEncode();
        novelRule = site.getNoveByCate(cate);
    }

    /**
     * Takes the first page that the whole-site search already crawled, so fillListView shows it
     * without a fetch; totalPage stays -1, so no load-more item appears.
     */
    public NovelListFragment(CommonListActivity mActivity, SourceSite site, Cate cate, String keyword, List<CrawlNovel> novels) {
        super(mActivity);
        this.site = site;
        this.cate = cate;
        this.keyword = keyword;

        encoding = site.getSource().getEncode();
        novelRule = site.getNoveByCate(cate);

        this.novels = novels;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        try {
            String url = cate.getUrl().replace("${page}", String.valueOf(page));
            if (cate.isSearch()) {
                // Only the source with this exact name gets the keyword as typed; the others get
                // it URL-encoded in the site's charset. A null keyword throws either way, and the
                // load returns -1.
                String searchKey = TextUtils.equals(site.getSource().getName(), "知轩藏书") ? keyword : URLEncoder.encode(keyword, encoding);

                url = url.replace("${keyword}", searchKey);
            }
            // Created only when absent and never cleared, so each page appends to the earlier
            // ones.
            if (novels == null) {
                novels = new ArrayList<CrawlNovel>();
            }
            Element document = CrawlUtils.fetchDocument(url, cate.getRequestMethod(), encoding);
            for (Element element : document.select(novelRule.getList())) {
                String name = CrawlUtils.extractFromElement(element, novelRule.getName());
                String author = CrawlUtils.extractFromElement(element, novelRule.getAuthor());
                String type = CrawlUtils.extractFromElement(element, novelRule.getType());
                String intro = CrawlUtils.extractFromElement(element, novelRule.getIntro());
                String lastUpdate = CrawlUtils.extractFromElement(element, novelRule.getLastUpdate());
                String wordsCount = CrawlUtils.extractFromElement(element, novelRule.getWordsCount());
                String lastChapter = CrawlUtils.extractFromElement(element, novelRule.getLastChapter());
                String status = CrawlUtils.extractFromElement(element, novelRule.getStatus());
                String infoUrl = CrawlUtils.extractFromElement(element, novelRule.getInfoUrl());
                String chaptersUrl = CrawlUtils.extractFromElement(element, novelRule.getChaptersUrl());
                String downloadUrl = CrawlUtils.extractFromElement(element, novelRule.getDownloadUrl());

                // Entries lacking a name or an info URL are dropped; the other fields may be
                // empty.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(infoUrl)) {
                    CrawlNovel entity = new CrawlNovel();
                    entity.setName(name);
                    entity.setAuthor(author);
                    // Entries with no type of their own take the category name instead.
                    if (TextUtils.isEmpty(type)) {
                        entity.setType(cate.getName());

                    } else {
                        entity.setType(type);
                    }
                    entity.setIntro(intro);
                    entity.setLastUpdate(lastUpdate);
                    entity.setWordsCount(wordsCount);
                    entity.setLastChapter(lastChapter);
                    entity.setStatus(status);
                    entity.setInfoUrl(infoUrl);
                    entity.setChaptersUrl(chaptersUrl);
                    entity.setDownloadUrl(downloadUrl);
                    novels.add(entity);
                }
            }
            // Read from the whole page rather than from a list entry; an empty result leaves
            // totalPage as it was.
            String totalPageText = CrawlUtils.extractFromElement(document, novelRule.getTotalPage());
            if (!TextUtils.isEmpty(totalPageText)) {
                // A plain number is the count itself: "12" sets totalPage to 12.
                if (TextUtils.isDigitsOnly(totalPageText)) {
                    totalPage = Integer.valueOf(totalPageText);
                } else {
                    if (!TextUtils.isEmpty(cate.getUrl())) {
                        try {
                            // The address is matched literally, except for the page number and the keyword.
                            String pageUrlRegex = Pattern.quote(cate.getUrl()).replace("${keyword}", "\\E.*?\\Q").replace("${page}", "\\E(\\d+)\\Q");
                            // Any other text is searched for a link built from the category URL:
                            // with list_${page}.html the pattern finds list_57.html and sets
                            // totalPage to 57. A URL without ${page} has no group 1, so the inner
                            // catch keeps the old value.
                            Matcher matcher = Pattern.compile(pageUrlRegex).matcher(totalPageText);
                            if (matcher.find()) {
                                totalPage = Integer.valueOf(matcher.group(1));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return 200;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void fillListView(List<ListItem> columns) {
        if (novels == null) {
            loadNovels();
        } else {
            columns.addAll(novels);
        }
        // This is checked before onSuccess advances page. With totalPage 3, the item shows after
        // pages 1 and 2 and is gone after page 3.
        if (page < totalPage) {
            columns.add(new CmdItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
        }
    }

    @Override
    public String getPromptText() {
        return "小说列表界面";
    }

    @Override
    public void onCanceled() {
        mActivity.back();
    }

    @Override
    public void onCmdItemClicked(CmdItem cmdItem) {
        if (cmdItem.cmdStrId == R.string.loadmore) {
            loadNovels();
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        CrawlNovel novel = (CrawlNovel) listItem;
        mActivity.enter(new NovelInfoFragment(mActivity, site, novel));
    }

    @Override
    public boolean onFail(int code) {
        mActivity.back();
        return false;
    }

    @Override
    public boolean onSuccess() {
        // A load that found no novel is reported by speech, and the screen is left.
        if (novels == null || novels.isEmpty()) {
            Fusion.syncForceTTS("加载失败，找不到相关小说。");
            mActivity.back();
            return true;
        }

        // The model is cleared and refilled from all novels gathered, so earlier pages stay and
        // the old load-more item is removed before fillListView decides again.
        List<ListItem> model = getListModel();
        model.clear();
        fillListView(model);
        page++;
        mActivity.mListAdapter.notifyDataSetChanged();
        try {
            Fusion.syncTTS("加载成功，" + mActivity.mListView.getSelectedItemSpeakString());
        } catch (Exception e) {
            Fusion.syncTTS("加载成功");
        }
        return true;
    }

    private void loadNovels() {
        // A keyword search gets the swipe-left dialog so it can be stopped by gesture; category
        // browsing uses the plain task dialog.
        if (!TextUtils.isEmpty(keyword)) {
            SwipeBackDialog.open(mActivity, null, "搜索，请稍后，您也可以左滑终止搜索！", this);
        } else {
            AsyncTaskDialog.open(mActivity, null, "加载小说", this);
        }
    }
}
