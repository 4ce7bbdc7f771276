/*
 * Presents a novel's chapters as a list, starting from the chapters and paging state a DmNovelRead
 * reader already holds and fetching further pages from the chapter-list API. The constructor
 * copies that state and registers chapterObserver on the reader's record row. fillListView builds
 * the command items and chapter entries, and on the first pass it opens a loading dialog whose
 * doInBackground syncs chapters from the reader. loadChapterPage posts a page request,
 * handleResponse keeps the parsed reply, and onSuccess or onFail then applies or drops that page.
 * Choosing a chapter hands it to the reader, and isBackConfirm cancels the reader and unregisters
 * the observer.
 */
package com.elvator.dmbook;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import com.elvator.book.BookVoiceConfig;
import com.elvator.book.R;
import com.elvator.book.command.BookCommandItem;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.dmbook.bean.Chapter;
import com.elvator.dmbook.bean.Novel;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class ChapterListFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask, IAsyncTask {
    private Novel novel;

    private List<Chapter> chapters;
    private int currentPage = 0;
    private int chapterPageCount;

    /**
     * Set until the first onSuccess. While it is set, fillListView opens the loading dialog and
     * onSuccess leaves chapters untouched.
     */
    private boolean firstLoad;
    /**
     * Once any page is requested, fillListView lists whole pages instead of only the chapters
     * after the current one.
     */
    private boolean pageRequested = false;
    /**
     * Page sent with the last request; it is copied to currentPage only on success.
     */
    private int pendingPage;

    private DmNovelRead novelReader;

    private Uri observedUri;

    /**
     * Last parsed reply, read by onSuccess and onFail; it stays null until handleResponse runs.
     */
    private QueryResponse<Chapter> response;

    /**
     * Fires when the record row at observedUri changes. It rereads the row with the reader's id
     * and relabels the current-chapter command, the item after the jump command. If no row
     * matches, or the stored class name does not resolve, novelReader is left unchanged.
     */
    private ContentObserver chapterObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            // Reload the reading record and update the current-chapter entry
            Cursor cur = mActivity.getContentResolver().query(RecordProvider.myBooksUri, null, "_id=" + novelReader.getId(), null, null);
            // Columns are read by position: 0 is the row id, 1 the JSON body and 2 the class name
            // used to parse it. When several rows match, the last one parsed is kept.
            while (cur.moveToNext()) {
                int id = cur.getInt(0);
                String itemStr = cur.getString(1);
                String className = cur.getString(2);
                Object item = null;
                try {
                    item = JSON.parseObject(itemStr, Class.forName(className));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                novelReader = (DmNovelRead) item;
                novelReader.setId(id);
            }
            cur.close();

            List<ListItem> model = getListModel();
            if (model.size() > 1 && model.get(1) instanceof BookCommandItem) {
                BookCommandItem cmdItem = (BookCommandItem) model.get(1);
                if (cmdItem.cmdStrId == R.string.chapter_cur) {
                    cmdItem.cmdStr = novelReader.currentChapterName();
                    refreshModel();
                }
            }
        }
    };

    /**
     * The reader must be non-null, because its novel, chapters and paging are read at once. The
     * observer registered here is removed only in isBackConfirm.
     */
    public ChapterListFragment(CommonListActivity activity, DmNovelRead novelReader) {
        super(activity);
        this.novelReader = novelReader;
        this.novel = novelReader.getNovel();
        this.chapters = novelReader.getChapters();
        this.currentPage = novelReader.getCurrentPage();
        this.chapterPageCount = novelReader.getChapterPageCount();
        firstLoad = true;

        // notifyForDescendants is false, so only changes to this reader's own row reach
        // chapterObserver.
        observedUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(novelReader.getId()));
        activity.getContentResolver().registerContentObserver(observedUri, false, chapterObserver);
    }

    private void loadChapterPage(int page) {
        // For novel id 42 and page 3, the headers are criteria ({alias}.novelid = 42) and page 3.
        pageRequested = true;
        pendingPage = page;
        AsyncPostDialog apd = new AsyncPostDialog(mActivity, null, "加载章节信息");
        apd.setHeader("criteria", SqlConditions.equalsCondition("novelid", novel.getId()));
        apd.setHeader("page", String.valueOf(pendingPage));
        apd.request(ApiUrls.buildUrl("chapterlist.do"), this);
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onCmdItemClicked(CmdItem cmdItem) {
        // Every command is ignored while the reader is loading chapter text. Load more asks for
        // the page after currentPage, and the current-chapter command resumes reading with no
        // chapter index.
        if (isChapterLoading()) return;

        int rid = cmdItem.cmdStrId;
        if (rid == R.string.loadmore)
            loadChapterPage(currentPage + 1);
        else if (rid == R.string.chapter_jump)
            showJumpDialog();
        else if (rid == R.string.chapter_cur)
            novelReader.next(mActivity, null);
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof Chapter && !isChapterLoading()) {
            // The index is taken in the full chapters list, not the model, so chapters that
            // fillListView hides still count; for example, the third chapter gives 2.
            int chapterNo = chapters.indexOf(item);
            if (observedUri != null) {
                novelReader.setChapters(chapters);
                novelReader.setCurrentPage(currentPage);
                novelReader.next(mActivity, chapterNo);
            }
            else {
                novelReader = new DmNovelRead(novel, currentPage, chapters, chapterNo);
                novelReader.next(mActivity, null);
            }
        }
    }

    private boolean isChapterLoading(){
        if (novelReader != null && novelReader.isLoading()) {
            TipManager.getInstance().showTip("正在加载章节内容");
            return true;
        }
        return false;
    }

    private void showJumpDialog() {
        BookVoiceConfig.showPageJumpInputFromFragment(this, new InputDialog.IInputHandler() {
            public void onInput(String text) {
                // Integer.parseInt throws on text that is not a decimal integer; the parsed number
                // is requested directly as the page.
                int pageNum = Integer.parseInt(text);
                loadChapterPage(pageNum);
            }
        }, chapterPageCount);
    }

    @Override
    public void onRightFling() {
        showJumpDialog();
    }

    @Override
    public int handleResponse(String result) {
        // The TypeReference keeps the Chapter type argument, so items are parsed as Chapter beans.
        response = JSON.parseObject(result, new TypeReference<QueryResponse<Chapter>>(){}, new Feature[0]);
        return response.getCode();
    }

    @Override
    public boolean onFail() {
        // The finally block runs on both paths. With no chapters loaded, the activity goes back
        // even when response is null and false is returned; otherwise the server's result text is
        // spoken.
        try {
            if (response == null)
                return false;

            Fusion.syncTTS(response.getResult());
        }
        finally {
            if (chapters == null)
                mActivity.back();
        }

        return true;
    }

    @Override
    public boolean onFail(int code) {
        return true;
    }

    @Override
    public boolean onSuccess() {
        // While firstLoad is set, response is not read. Later calls commit the requested page
        // here, so a failed request leaves currentPage and chapters unchanged.
        if (firstLoad)
            firstLoad = false;
        else {
            currentPage = pendingPage;
            chapters = response.getItems();
        }
        Fusion.syncTTS("加载成功");
        refreshListView();
        return true;
    }

    @Override
    public void fillListView(List<ListItem> model) {
        String prompt = "共" + chapterPageCount + "页，每一页包含20个章节项目。当前第" + currentPage + "页";
        model.add(new BookCommandItem(R.string.chapter_jump, mActivity, prompt));
        if (observedUri != null)
            model.add(new BookCommandItem(R.string.chapter_cur, novelReader.currentChapterName(), mActivity.getString(R.string.chapter_cur)));

        if (chapters != null) {
            // Before any page is requested, only the chapters after the reader's current chapter
            // are listed. With A, B, C, D and current B, the model gets C and D; with no name
            // match, none are added.
            if (!pageRequested) {
                boolean matched = false;
                for (Chapter chapter : chapters) {
                    if (chapter.getName().equals(novelReader.currentChapterName())) {
                        matched = true;
                        continue;
                    }
                    if (matched)
                        model.add(chapter);
                }
            }
            else
                model.addAll(chapters);
        }
        else
            loadChapterPage(currentPage + 1);


        // With 5 pages, load more appears on page 4 but not on page 5.
        if ( currentPage < chapterPageCount) {
            model.add(new BookCommandItem(R.string.loadmore, mActivity));
        }

        if (firstLoad) {
            showLoadingDialog();
        }
    }

    @Override
    public boolean isBackConfirm() {
        if (novelReader != null)
            novelReader.cancel();

        mActivity.getContentResolver().unregisterContentObserver(chapterObserver);
        return false;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog atd) {
        // Called for the loading dialog that showLoadingDialog opens; it replaces chapters with
        // the reader's synced list and reports 200.
        chapters = novelReader.syncChapters( );
        return 200;
    }

    private void showLoadingDialog() {
        AsyncTaskDialog.open(mActivity, null, "加载章节信息", this);
    }

    @Override
    public String getPromptText() {
        return "小说：" + novel.getName() + " 章节列表";
    }
}
