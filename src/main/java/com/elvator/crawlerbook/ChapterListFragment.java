/*
 * Lists a novel's chapters ten per page, preceded by a page-jump command and a current-chapter
 * entry and followed by a load-more command. Construction registers an observer on the reader's
 * record URI; when that record changes the observer rebuilds the reader from the stored JSON and
 * refreshes the current-chapter row. The chapter list is fetched through an AsyncTaskDialog whose
 * doInBackground fills chapters, and onSuccess then derives pageCount and redraws. Clicking a
 * chapter or the current-chapter entry hands the list to the reader and starts a content load;
 * leaving the screen cancels that load and unregisters the observer.
 */
package com.elvator.crawlerbook;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.elvator.book.R;
import com.elvator.book.BookVoiceConfig;
import com.elvator.book.command.BookCommandItem;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.parser.BaseSiteParser;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 小说章节列表Fragment
 */
public class ChapterListFragment extends CommonListFragment implements IAsyncTask {

    private int pageCount;
    private NovelChapterReader chapterReader;
    private BaseSiteParser crawlerStrategy;
    private CrawlNovel crawlNovel;
    private int pageIndex = 1;
    /**
     * fillListView clears this and opens the load dialog; it is set by the constructor and
     * whenever a build finds no chapters.
     */
    private boolean loadDialogPending;
    /**
     * While false, fillListView hides chapters on the page up to and including the current one;
     * jump and load-more set it so whole pages show.
     */
    private boolean pageOverride = false;

    private List<CrawlChapter> chapters;
    private Uri chapterUri;
    private ContentObserver chapterObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // Rereads the record row for this reader's id, using columns 0, 1 and 2 as id, JSON
            // data and class name, and parses the JSON into that class to replace chapterReader.
            Cursor cursor = mActivity.getContentResolver().query(RecordProvider.myBooksUri, null, "_id=" + chapterReader.getId(), null, null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String data = cursor.getString(1);
                String clsName = cursor.getString(2);
                NovelChapterReader read = null;
                try {
                    read = (NovelChapterReader) com.alibaba.fastjson.JSON.parseObject(data, Class.forName(clsName));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    // A class that cannot be loaded skips the row and keeps the previous reader.
                    continue;
                }
                chapterReader = read;
                chapterReader.setId(id);

            }
            cursor.close();

            List<ListItem> list = getListModel();
            // Row 0 is the jump command; row 1 is the current-chapter entry when chapterUri was
            // set while the list was built.
            if (list.size() > 1 && (list.get(1) instanceof BookCommandItem)) {
                BookCommandItem item = (BookCommandItem) list.get(1);
                if (item.cmdStrId == R.string.chapter_cur) {
                    item.cmdStr = chapterReader.currentChapterName();
                    refreshModel();
                }
            }
        }
    };

    public ChapterListFragment(CommonListActivity mActivity, NovelChapterReader chapterReader) {
        super(mActivity);
        this.chapterReader = chapterReader;
        this.chapters = chapterReader.getCrawlChapters();
        this.loadDialogPending = true;

        // Opens on the page holding the next chapter: index 25 gives 25 / 10 + 1 = page 3, which
        // covers indexes 20 to 29.
        this.pageIndex = (chapterReader.getNextChapterIndex() / 10) + 1;
        this.chapterUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(chapterReader.getId()));

        // notifyForDescendants is false, so only changes to exactly this URI are reported.
        mActivity.getContentResolver().registerContentObserver(chapterUri, false, chapterObserver);
    }

    private boolean rejectIfLoading() {
        if (chapterReader != null && chapterReader.isLoading()) {
            TipManager.getInstance().showTip("正在加载章节内容");
            return true;
        }

        return false;
    }

    private void showJumpDialog() {
        BookVoiceConfig.showPageJumpInputFromFragment(ChapterListFragment.this,
                new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        // Non-numeric input makes Integer.valueOf throw NumberFormatException.
                        int page = Integer.valueOf(input);

                        pageOverride = true;
                        pageIndex = page;
                        refreshListView();
                        Fusion.syncForceTTS("加载成功");
                    }
                }, pageCount);
    }

    private void openLoadDialog() {
        AsyncTaskDialog.open(mActivity, null, "加载章节信息", this);
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        try {
            if (crawlerStrategy == null) {
                // Chapters come from the reader's syncChapters when no parser is set, otherwise
                // from the parser given crawlNovel.
                chapters = chapterReader.syncChapters();
            } else {
                crawlerStrategy.setNovel(crawlNovel);
                chapters = crawlerStrategy.getChapters();
            }
        } catch (Exception e) {
            // An exception leaves chapters as it was, so a previously loaded list still yields
            // 200.
            e.printStackTrace();
        }
        return (chapters == null || chapters.isEmpty()) ? -1 : 200;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        String tip = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + pageIndex + "页";
        list.add(new BookCommandItem(R.string.chapter_jump, mActivity, tip));

        if (chapterUri != null) {
            list.add(new BookCommandItem(R.string.chapter_cur,
                    chapterReader.currentChapterName(),
                    mActivity.getString(R.string.chapter_cur)));
        }

        if (chapters == null) {
            loadDialogPending = true;
        } else {
            //列出当前页的章节
            boolean seek = false;
            // Page p covers indexes (p - 1) * 10 to p * 10 - 1, capped at the list size: page 3 of
            // 25 chapters covers 20 to 24.
            for (int i = (pageIndex - 1) * 10; (i < (pageIndex * 10)) && i < chapters.size(); i++) {
                // Without an override, chapters up to and including the one named
                // currentChapterName are skipped, so the page lists only those after it; if no
                // name matches, none are listed.
                if (pageOverride || seek) {
                    list.add(chapters.get(i));
                } else {
                    CrawlChapter chapter = chapters.get(i);
                    if (chapterReader.currentChapterName().equals(chapter.getName())) {
                        seek = true;
                    }
                }
            }
        }

        // Load-more appears only while pages remain after the current one.
        if (pageIndex < pageCount) {
            list.add(new BookCommandItem(R.string.loadmore, mActivity));
        }

        if (loadDialogPending) {
            // Cleared before opening so this pending request opens only one dialog.
            loadDialogPending = false;
            openLoadDialog();
        }
    }

    @Override
    public String getPromptText() {
        return ((crawlNovel != null) ? ("小说：" + crawlNovel.getNovelName()) : ("小说：" + chapterReader.getBookName())) + " 章节列表";
    }

    @Override
    public boolean isBackConfirm() {
        // Leaving the screen cancels a chapter load in progress and stops watching the record.
        if (chapterReader != null) {
            chapterReader.cancel();
        }
        mActivity.getContentResolver().unregisterContentObserver(chapterObserver);
        return false;
    }

    @Override
    public void onCanceled() {
        mActivity.back();
        Log.d("---------------------get chapter list canceled!");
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
            case R.string.loadmore:
                // Moves to the next page with the override on, so the whole page is listed.
                pageOverride = true;
                pageIndex++;
                refreshListView();
                Fusion.syncForceTTS("加载成功");
                break;
            case R.string.chapter_cur:
                // The list is handed back first so the reader's current name and count follow it
                // before loading.
                chapterReader.setCrawlChapters(chapters);
                chapterReader.next(mActivity, null);
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (rejectIfLoading()) {
            return;
        }

        // Index in the full chapter list, not within the page.
        int index = chapters.indexOf(item);

        // With a record URI the existing reader is reused; otherwise a new reader is built from
        // the parser, novel and list at that index.
        if (chapterUri != null) {
            chapterReader.setCrawlChapters(chapters);
            chapterReader.next(mActivity, index);
        } else {
            chapterReader = new NovelChapterReader(crawlerStrategy, crawlNovel, chapters, index);
            chapterReader.next(mActivity, null);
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
        // Ceiling division: 25 chapters gives 2 + 1 = 3 pages, 20 gives 2, an empty list gives 0.
        pageCount = (chapters.size() / 10) + ((chapters.size() % 10 == 0) ? 0 : 1);
        refreshListView();
        Fusion.syncForceTTS("加载成功");
        return true;
    }

}
