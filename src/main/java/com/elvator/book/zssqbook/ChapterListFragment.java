/*
 * Shows a novel's chapter list in pages of ten and starts reading at a chosen chapter. The first
 * fillListView opens an AsyncTaskDialog whose doInBackground loads the list, either from an
 * existing NovelChapterReader or through ChapterApi with a fallback over alternate sources;
 * onSuccess then computes the page count and redraws. Clicking a chapter passes the list and index
 * to a NovelChapterReader, which loads the text. A ContentObserver on the book's record URI
 * reloads the saved reader and updates the current-chapter item when the record changes, and it is
 * unregistered when the user goes back.
 */
package com.elvator.book.zssqbook;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.elvator.book.BookVoiceConfig;
import com.elvator.book.R;
import com.elvator.book.command.BookCommandItem;
import com.elvator.book.records.RecordProvider;
import com.elvator.book.zssqbook.entity.BookSourceBean;
import com.elvator.book.zssqbook.entity.ChapterBean;
import com.elvator.book.zssqbook.entity.ChapterInfoBean;
import com.elvator.book.zssqbook.entity.NovelBean;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class ChapterListFragment extends CommonListFragment implements IAsyncTask {

    private NovelBean novelBean;
    private List<ChapterBean> chapterList;
    /**
     * One-based page number; page n covers list indices (n-1)*10 up to n*10-1.
     */
    private int currentPage = 1;
    private int pageCount;
    /**
     * False until the user loads more or jumps, which switches the page from "chapters after the
     * current one" to the whole page.
     */
    private boolean pageJumped = false;
    private ContentObserver contentObserver;
    /**
     * Set when the list still has to be loaded; fillListView clears it and opens the loading
     * dialog.
     */
    private boolean chapterInfoPending;

    private Uri chapterUri;
    private NovelChapterReader chapterReader;

    public ChapterListFragment(CommonListActivity context, NovelChapterReader chapterReader) {
        super(context);
        this.chapterReader = chapterReader;
        chapterList = chapterReader.getChapterBeans();
        chapterInfoPending = true;
        // Opens on the page holding the next chapter: index 23 gives 23/10+1 = page 3, indices 20
        // to 29.
        currentPage = chapterReader.getNextChapterIndex() / 10 + 1;
        chapterUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(chapterReader.getId()));
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Re-reads this book's record row: column 0 is the id, 1 the stored JSON and 2 the
                // class name used to rebuild the reader.
                Cursor cursor = mActivity.getContentResolver().query(RecordProvider.myBooksUri, null, "_id=" + ChapterListFragment.this.chapterReader.getId(), null, null);
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String content = cursor.getString(1);
                    String clsName = cursor.getString(2);

                    Object reader = null;
                    try {
                        reader = com.alibaba.fastjson.JSON.parseObject(content, Class.forName(clsName));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // A row whose class cannot be loaded is skipped and the current reader is
                        // kept.
                        continue;
                    }
                    ChapterListFragment.this.chapterReader = (NovelChapterReader) reader;
                    ChapterListFragment.this.chapterReader.setId(id);
                }
                cursor.close();

                List<ListItem> list = getListModel();
                // Index 1 is the current-chapter item, because fillListView always adds the jump
                // item first and it second.
                if (list.size() > 1 && list.get(1) instanceof BookCommandItem) {
                    BookCommandItem item = (BookCommandItem) list.get(1);
                    if (item.cmdStrId == R.string.chapter_cur) {
                        item.cmdStr = ChapterListFragment.this.chapterReader.currentChapterName();
                        refreshModel();
                    }
                }
            }
        };
        context.getContentResolver().registerContentObserver(chapterUri, false, contentObserver);
    }

    @Override
    public boolean onSuccess() {
        // Ceiling of size/10: 23 chapters give 2 + 1 = 3 pages, 20 give exactly 2.
        pageCount = chapterList.size() / 10 + (chapterList.size() % 10 == 0 ? 0 : 1);

        refreshListView();
        Fusion.syncForceTTS("加载成功");
        return true;
    }

    @Override
    public boolean onFail(int code) {
        mActivity.back();
        return false;
    }

    @Override
    public void onCanceled() {
        mActivity.back();
        Log.d("---------------------get chapter list canceled!");
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        if (checkReaderLoading()) {
            return;
        }

        switch (item.cmdStrId) {
            // Moves one page forward and lists that page in full.
            case R.string.loadmore: {
                pageJumped = true;
                currentPage++;
                refreshListView();
                Fusion.syncForceTTS("加载成功");
                break;
            }
            case R.string.chapter_jump: {
                showJumpDialog();
                break;
            }

            // Resumes at the reader's own next index, since no index is passed.
            case R.string.chapter_cur: {
                chapterReader.setChapterBeans(chapterList);
                chapterReader.next(mActivity, null);
                break;
            }
        }
    }

    /**
     * Shows a toast and returns true while the reader is still loading a chapter, so clicks do not
     * start a second load.
     */
    private boolean checkReaderLoading() {
        if (chapterReader != null && chapterReader.isLoading()) {
            TipManager.getInstance().toast("正在加载章节内容");
            return true;
        }
        return false;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        // The jump item carries the page summary and is always the first item.
        String pageText = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + currentPage + "页";
        items.add(new BookCommandItem(R.string.chapter_jump, mActivity, pageText));

        if (chapterUri != null) {
            items.add(new BookCommandItem(R.string.chapter_cur, chapterReader.currentChapterName(), mActivity.getString(R.string.chapter_cur)));
        }

        if (chapterList != null) {
            int currentFound = 0;
            // The end bound is clipped to the list size, so the last page may hold fewer than ten
            // chapters.
            for (int index = (currentPage - 1) * 10; index < currentPage * 10 && index < chapterList.size(); index++) {

                // before a page jump, only the chapters after the current one are listed
                if (!pageJumped && currentFound == 0) {
                    // The matching chapter is itself skipped too, so only chapters strictly after
                    // the current one appear; if its title is not on this page, no chapters are
                    // listed.
                    if (chapterReader.currentChapterName().equals(chapterList.get(index).getTitle())) {
                        currentFound = 1;
                    }
                } else {
                    items.add(chapterList.get(index));
                }
            }
        } else {
            // No list yet, so the loading dialog is opened below.
            chapterInfoPending = true;
        }

        // Load more is offered only while pages remain after this one.
        if (currentPage < pageCount) {
            items.add(new BookCommandItem(R.string.loadmore, mActivity));
        }

        if (chapterInfoPending) {
            // Cleared before opening so the refresh after onSuccess does not open the dialog
            // again.
            chapterInfoPending = false;
            openLoadingDialog();
        }
    }

    @Override
    public String getPromptText() {
        return "小说：" + (novelBean != null ? novelBean.getTitle() : chapterReader.getBookName()) + " 章节列表";
    }

    @Override
    public boolean isBackConfirm() {
        if (chapterReader != null) {
            // Stops a chapter load still running before the observer is dropped.
            chapterReader.cancel();
        }
        mActivity.getContentResolver().unregisterContentObserver(contentObserver);
        return false;
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (checkReaderLoading()) {
            return;
        }

        // The index in the full list, not in the page, is what the reader needs.
        int chapterIndex = chapterList.indexOf(item);
        if (chapterUri != null) {
            chapterReader.setChapterBeans(chapterList);
            chapterReader.next(mActivity, chapterIndex);
        } else {
            // Without a saved record a fresh reader is built from the loaded list at the clicked
            // index.
            chapterReader = new NovelChapterReader(novelBean, chapterList, chapterIndex);
            chapterReader.next(mActivity, null);
        }
    }

    @Override
    public void onRightFling() {
        showJumpDialog();
    }

    private void showJumpDialog() {
        BookVoiceConfig.showPageJumpInputFromFragment(this, new InputDialog.IInputHandler() {

            @Override
            public void onInput(String text) {
                // The typed text becomes the page number as it stands; pageCount is passed to the
                // input helper above.
                int targetPage = Integer.valueOf(text);
                pageJumped = true;
                currentPage = targetPage;
                refreshListView();
                Fusion.syncForceTTS("加载成功");
            }
        }, pageCount);
    }

    private void openLoadingDialog() {
        AsyncTaskDialog.open(mActivity, null, "加载章节信息", this);
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        // A reader restored from a record has no list after deserialisation, so it is asked to
        // fetch it.
        if (chapterReader != null) {
            chapterList = chapterReader.syncChapters();
        } else {
            // 加载小说章节目录
            try {
                QueryResponse<ChapterBean> response = ChapterApi.fetchChapterList(novelBean);

                chapterList = response.getItems();

                boolean valid = response.getItems() != null;

                if (valid) {
                    // A source counts as usable only if the text of its first chapter loads and is
                    // valid.
                    valid = ChapterApi.fetchChapterInfo(chapterList.get(0)).isValid();
                }

                if (!valid) {
                    chapterList = null;

                    List<BookSourceBean> sourceBeans = ChapterApi.fetchBookSources(novelBean);

                    for (BookSourceBean bean : sourceBeans) {
                        // Each alternate source is tried by switching novelBean to its id with
                        // moreSource set; the last id tried stays on novelBean.
                        novelBean.setMoreSource(true);
                        novelBean.setId(bean.getId());
                        response = ChapterApi.fetchChapterList(novelBean);

                        if (response.getItems() == null) {
                            continue;
                        }

                        chapterList = response.getItems();

                        ChapterInfoBean chapterInfoBean = ChapterApi.fetchChapterInfo(chapterList.get(0));

                        // The first source whose first chapter is valid wins; otherwise the list
                        // is cleared and the next source is tried.
                        if (!chapterInfoBean.isValid()) {
                            chapterList = null;
                            continue;
                        }
                        break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 200 reports success to the dialog; an empty or missing list, including after a caught
        // exception, reports -1.
        return chapterList != null && !chapterList.isEmpty() ? 200 : -1;
    }

}
