/*
 * Shows a crawled novel's chapters ten to a page, with a page-jump command, a "current chapter"
 * command when opened from a saved reader, and a load-more command while pages remain. Opened from
 * a source site, it lists every chapter on a page; opened from a reader, it first lists only the
 * chapters after the reader's current one and watches the book's stored record. The chapter list
 * is fetched in doInBackground under a loading dialog, and onSuccess derives the page count, hands
 * the list to any reader and redraws. Clicking a chapter starts reading it through a
 * CrawlNovelReader.
 */
package com.elvator.newcrawler;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSON;

import com.elvator.book.R;
import com.elvator.book.BookVoiceConfig;
import com.elvator.book.command.BookCommandItem;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.newcrawler.bean.CrawlNovel;
import com.elvator.newcrawler.bean.SourceSite;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class ChapterListFragment extends CommonListFragment implements IAsyncTask {
    private List<CrawlChapter> crawlChapters;
    private CrawlNovelReader reader;

    private final Chapter chapter;
    private final CrawlNovel crawlNovel;

    private boolean chapterLoadPending;
    private int currentPage = 1;
    private int pageCount;

    private boolean forceReload = false;
    private Uri recordUri;
    /**
     * When the stored record changes, re-reads the row with the reader's id, rebuilds the reader
     * from the JSON in column 1 using the class named in column 2, and keeps its id. It then
     * refreshes the current-chapter item, which fillListView puts at index 1, right after the jump
     * item.
     */
    private ContentObserver recordObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Cursor cursor = mActivity.getContentResolver().query(RecordProvider.myBooksUri,
                    null, "_id=" + reader.getId(), null, null);
            while (cursor.moveToNext()) {
                int bookId = cursor.getInt(0);
                String data = cursor.getString(1);
                String clsName = cursor.getString(2);

                Object book;
                try {
                    book = JSON.parseObject(data,
                            Class.forName(clsName));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }

                reader = (CrawlNovelReader) book;
                reader.setId(bookId);
            }
            cursor.close();

            List<ListItem> listItems = getListModel();
            if (listItems.size() > 1 && listItems.get(1) instanceof BookCommandItem) {
                BookCommandItem item = (BookCommandItem) listItems.get(1);
                if (item.cmdStrId == R.string.chapter_cur) {
                    item.cmdStr = reader.currentChapterName();
                    refreshModel();
                }
            }
        }
    };

    public ChapterListFragment(CommonListActivity activity, SourceSite source, CrawlNovel novel) {
        super(activity);
        this.crawlNovel = novel;
        this.chapter = source.getChapter();
        // A fresh browse lists whole pages from the start, with no current chapter to skip past.
        forceReload = true;
    }

    public ChapterListFragment(CommonListActivity activity, CrawlNovelReader reader) {
        super(activity);
        this.crawlNovel = reader.getCrawlNovel();
        this.chapter = reader.getChapter();
        this.reader = reader;
        this.crawlChapters = reader.getCrawlChapters();
        // The reader already has chapters, but this makes the first fillListView still open the
        // loading dialog, which fetches the list again.
        this.chapterLoadPending = true;
        // Opens on the page holding the reader's next chapter: index 23 gives 23 / 10 + 1 = 3, and
        // page 3 covers indexes 20 to 29.
        this.currentPage = reader.getNextChapterIndex() / 10 + 1;

        this.recordUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(reader.getId()));
        activity.getContentResolver().registerContentObserver(this.recordUri, false, recordObserver);
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        try {
            this.crawlChapters = CrawlUtils.parseChapters(crawlNovel, chapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 when parsing threw or found no chapters, 200 otherwise.
        return (this.crawlChapters == null || crawlChapters.isEmpty()) ? -1 : 200;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        StringBuilder sb = new StringBuilder();
        sb.append("共").append(pageCount).append("页")
                .append("，每一页包含10个章节项目。")
                .append("当前第").append(currentPage).append("页");
        listItems.add(new BookCommandItem(R.string.chapter_jump, mActivity, sb.toString()));
        if (recordUri != null) {
            listItems.add(new BookCommandItem(R.string.chapter_cur, reader.currentChapterName(), mActivity.getString(R.string.chapter_cur)));
        }
        if (crawlChapters != null) {
            boolean found = false;
            // Page 3 walks indexes 20 to 29, stopping early at the end of the list.
            for (int i = (currentPage - 1) * 10; i < currentPage * 10; i++) {
                if (i >= crawlChapters.size()) {
                    break;
                }
                // Until a jump or load-more sets forceReload, chapters up to and including the
                // reader's current one are skipped. If that name is not on this page, the page
                // adds no chapters.
                if (forceReload || found) {
                    listItems.add(crawlChapters.get(i));
                } else if (reader.currentChapterName().equals(crawlChapters.get(i).getName())) {
                    found = true;
                }
            }
        } else {
            // With no list yet, the loading dialog is opened below.
            chapterLoadPending = true;
        }
        // Load-more appears only while a later page exists.
        if (currentPage < pageCount) {
            listItems.add(new BookCommandItem(R.string.loadmore, mActivity));
        }

        if (chapterLoadPending) {
            // Cleared before the dialog opens, so the refresh after a successful load does not
            // open it again.
            chapterLoadPending = false;
            showLoadingDialog();
        }
    }

    @Override
    public String getPromptText() {
        return "小说：" + (crawlNovel != null ? crawlNovel.getName() : reader.getBookName()) + " 章节列表";
    }

    @Override
    public boolean isBackConfirm() {
        if (this.reader != null) {
            // Cancel loading progress
            this.reader.cancel();
        }
        // Leaving the screen stops watching the book record.
        mActivity.getContentResolver().unregisterContentObserver(recordObserver);
        return false;
    }

    @Override
    public void onCanceled() {
        mActivity.back();
    }

    @Override
    public void onCmdItemClicked(CmdItem cmd) {
        if (rejectIfLoading()) {
            return;
        }
        switch (cmd.cmdStrId) {
            case R.string.chapter_jump:
                showJumpDialog();
                break;
            case R.string.chapter_cur:
                // Passing the list also makes the reader recompute its chapter name and total; a
                // null handler reads from the reader's own next index.
                reader.setCrawlChapters(crawlChapters);
                reader.next(mActivity, null);
                break;
            case R.string.loadmore:
                forceReload = true;
                currentPage++;
                refreshListView();
                Fusion.syncForceTTS("加载成功");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (rejectIfLoading()) {
            return;
        }
        // The index is in the full list, not on the page: the third chapter on page 2 gives 12.
        int idx = crawlChapters.indexOf(item);
        // recordUri is set only by the reader constructor, so that reader is reused. Otherwise a
        // new reader starts at the clicked chapter.
        if (this.recordUri != null) {
            this.reader.setCrawlChapters(crawlChapters);
            this.reader.next(mActivity, idx);
        } else {
            this.reader = new CrawlNovelReader(this.chapter, this.crawlNovel, this.crawlChapters, idx);
            this.reader.next(this.mActivity, null);
        }
    }

    @Override
    public boolean onFail(int code) {
        mActivity.back();
        return false;
    }

    @Override
    public void onRightFling() {
        showJumpDialog();
    }

    @Override
    public boolean onSuccess() {
        // Rounds up: 25 chapters give 2 + 1 = 3 pages, and 20 give exactly 2.
        pageCount = crawlChapters.size() / 10 + (crawlChapters.size() % 10 == 0 ? 0 : 1);
        if (this.reader != null) {
            this.reader.setCrawlChapters(this.crawlChapters);
        }
        refreshListView();
        Fusion.syncForceTTS("加载成功");
        return true;
    }

    private boolean rejectIfLoading() {
        if (this.reader != null && this.reader.isLoading()) {
            TipManager.getInstance().showTip("正在加载章节内容");
            return true;
        }
        return false;
    }

    private void showJumpDialog() {
        BookVoiceConfig.showPageJumpInputFromFragment(this, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String input) {
                // The chosen page is shown in full, with no skipping past the current chapter.
                int page = Integer.valueOf(input);
                forceReload = true;
                currentPage = page;
                refreshListView();

                Fusion.syncForceTTS("加载成功");
            }
        }, pageCount);
    }

    private void showLoadingDialog() {
        AsyncTaskDialog.open(this.mActivity, null, "加载章节信息", this);
    }
}
