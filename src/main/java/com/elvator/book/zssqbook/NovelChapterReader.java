/*
 * Reads an online novel chapter by chapter for the shared NetNovelRead flow. It keeps the chapter
 * list, the next chapter index and the name and count derived from them; each setter that changes
 * the list or index calls resetChapterInfo to keep these in step. next() starts a ChapterLoadTask
 * that fetches the chapter text through ChapterApi with retries and then calls the inherited
 * success or failure callback. The reader is stored as JSON through RecordProvider without its
 * chapter list, so a restored reader fetches the list again before loading.
 */
package com.elvator.book.zssqbook;

import android.content.Context;
import android.os.AsyncTask;

import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.book.zssqbook.entity.ChapterBean;
import com.elvator.book.zssqbook.entity.ChapterInfoBean;
import com.elvator.book.zssqbook.entity.NovelBean;
import com.elvator.common.TipManager;

import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;

public class NovelChapterReader extends NetNovelRead {

    private String currentChapterName = "";
    private int chapterTotalCount;
    private NovelBean novelBean;

    /**
     * Excluded from the stored JSON; the list is fetched again after a reader is restored.
     */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    private List<ChapterBean> chapterBeans;
    private ChapterLoadTask requestTask;

    public NovelChapterReader() {
    }

    public NovelChapterReader(NovelBean novelBean, List<ChapterBean> chapterBeans, int nextChapterIndex) {
        bookName = novelBean.getTitle();
        this.chapterBeans = chapterBeans;
        this.nextChapterIndex = nextChapterIndex;
        this.novelBean = novelBean;
        resetChapterInfo();
    }

    private void resetChapterInfo() {
        // Out-of-range indices and a null list leave the previous name and count unchanged.
        if (chapterBeans != null && nextChapterIndex < chapterBeans.size()) {
            currentChapterName = chapterBeans.get(nextChapterIndex).getTitle();
            chapterTotalCount = chapterBeans.size();
        }
    }

    @Override
    public void cancel() {
        if (isLoading()) {
            requestTask.cancel(true);
        }
    }

    @Override
    public void addBookMark(Context context, int startPos, int page, String text) {
        RecordProvider.addRecord(context, this);
    }

    @Override
    public boolean hasNext(Context context) {
        // chapterTotalCount stays 0 until a list is set, so hasNext is false before then.
        return nextChapterIndex < chapterTotalCount;
    }

    public boolean isLoading() {
        // A task counts as loading until it has finished, including while onPostExecute runs.
        return requestTask != null && requestTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void next(Context context, ChapterHandler chapterHandler) {
        this.context = context;
        this.nextHandler = chapterHandler;

        // A running load blocks a new one only when forContentRead is set; otherwise a new task
        // starts alongside it.
        if (isLoading() && forContentRead) {
            TipManager.getInstance().toast(chapterHandler == null ? "正在加载章节内容" : "正在加载下一个章节");
            return;
        }

        requestTask = new ChapterLoadTask();
        requestTask.execute();
    }

    @Override
    public void onComplete(Context context, int fontSize) {

    }

    @Override
    public void onPageChange(Context context, int page, int startPos, int fontSize) {

    }

    @Override
    public List<ChapterBean> syncChapters() {
        try {
            chapterBeans = ChapterApi.fetchChapterList(novelBean).getItems();
            if (chapterBeans != null)
                resetChapterInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chapterBeans;
    }

    public void updatePageCount(int page) {

    }

    @Override
    public int getCurChapterIndex() {
        return nextChapterIndex;
    }

    @Override
    public int getChapterTotalCount() {
        return chapterTotalCount;
    }

    @Override
    public String currentChapterName() {
        return currentChapterName;
    }

    @Override
    public String getEncode() {
        return null;
    }

    @Override
    public int getPage() {
        return 1;
    }

    @Override
    public int getStartPos() {
        return 0;
    }

    @Override
    public void updateEncode(String newEncode) {

    }

    @Override
    public int getFontSize() {
        return 0;
    }

    @Override
    public void setNextChapterIndex(int index) {
        // Re-derives the chapter name and count for the new index.
        super.setNextChapterIndex(index);
        resetChapterInfo();
    }

    public List<ChapterBean> getChapterBeans() {
        return chapterBeans;
    }

    public void setChapterBeans(List<ChapterBean> chapterBeans) {
        this.chapterBeans = chapterBeans;
        resetChapterInfo();
    }

    public String getCurrentChapterName() {
        return currentChapterName;
    }

    public void setCurrentChapterName(String currentChapterName) {
        this.currentChapterName = currentChapterName;
    }

    public NovelBean getNovelBean() {
        return novelBean;
    }

    public void setNovelBean(NovelBean novelBean) {
        this.novelBean = novelBean;
    }

    public void setChapterTotalCount(int chapterTotalCount) {
        this.chapterTotalCount = chapterTotalCount;
    }

    private class ChapterLoadTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            int retriesLeft = 5;
            boolean offlineRetried = false;

            // Cancellation is checked only between attempts.
            while (!isCancelled()) {
                try {
                    if (chapterBeans == null) {
                        syncChapters();
                    }

                    // A missing list or an index past the end throws here and is handled like a
                    // failed download.
                    ChapterBean chapterBean = chapterBeans.get(nextChapterIndex);

                    ChapterInfoBean chapterInfoBean = ChapterApi.fetchChapterInfo(chapterBean);

                    // A null result means a non-200 response, which counts as a failed attempt.
                    if (chapterInfoBean != null) {
                        // title and content are the inherited fields the success callback reads.
                        currentChapterName = title = chapterBean.getTitle();
                        content = chapterInfoBean.getContent();
                        return 200;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With five retries one second apart, up to six attempts are made before the
                // network probe.
                if (retriesLeft > 0) {
                    retriesLeft--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                try {
                    // A fixed external site is fetched only to tell a server failure from an
                    // offline device.
                    Jsoup.connect("http://www.baidu.com/").get();
                } catch (IOException e) {
                    e.printStackTrace();
                    // network unreachable: one more round of retries, then the load fails
                    if (!offlineRetried) {
                        offlineRetried = true;
                        retriesLeft = 5;
                        continue;
                    }
                }
                // network is reachable (or still down after that round), so the chapter cannot be loaded
                break;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 200) {
                onChapterContentLoadSuccess();
            } else {
                // Still RUNNING until this returns: cleared so the skip's next() is not refused as loading.
                requestTask = null;
                onChapterContentLoadFail();
            }
        }
    }
}
