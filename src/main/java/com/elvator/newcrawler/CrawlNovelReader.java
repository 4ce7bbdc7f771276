/*
 * Reads a crawled novel chapter by chapter. It holds the chapter list, the inherited next index
 * and the current chapter name, and resetChapterInfo keeps the name and total in step with the
 * list and index. next() uses preloaded text when it was fetched for the same index; otherwise it
 * starts ChapterLoadTask, which fetches the content with retries. On success it calls the base
 * success hook and then preloads the chapter at nextChapterIndex as it stands after that hook. The
 * chapter list is left out of the JSON record, so a reader restored from a record fetches it again
 * through syncChapters on its first load.
 */
package com.elvator.newcrawler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.TipManager;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.newcrawler.bean.CrawlNovel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Executors;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

public class CrawlNovelReader extends NetNovelRead {

    private ChapterLoadTask requestTask;
    private String currentChapterName = "";
    private CrawlNovel crawlNovel;
    private Chapter chapter;
    private int chapterTotalCount;
    /**
     * Not written to the stored record, so a restored reader has a null list until
     * setCrawlChapters or syncChapters fills it.
     */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    private List<CrawlChapter> crawlChapters;

    /**
     * preLoad writes these under this object's lock, from both the calling thread and its preload
     * thread.
     */
    protected int preLoadChapterIndex;
    protected String preLoadTitle;
    protected String preLoadContent;

    public CrawlNovelReader() {
        super();
    }

    public CrawlNovelReader(Chapter chapter, CrawlNovel novel,
                            List<CrawlChapter> crawlChapters, int chapterIndex) {
        this.chapter = chapter;
        this.bookName = novel.getName();
        this.crawlChapters = crawlChapters;
        nextChapterIndex = chapterIndex;
        crawlNovel = novel;
        resetChapterInfo();
    }

    @Override
    public void addBookMark(Context context, int startPos, int page, String snippet) {
        // The position arguments are ignored; the whole reader is stored as the record.
        RecordProvider.addRecord(context, this);
    }

    @Override
    public void cancel() {
        if (isLoading()) {
            // true lets the task's worker thread be interrupted, which also ends its sleeps
            // between retries.
            requestTask.cancel(true);
        }
    }

    @Override
    public String currentChapterName() {
        return currentChapterName;
    }

    public Chapter getChapter() {
        return chapter;
    }

    @Override
    public int getChapterTotalCount() {
        return chapterTotalCount;
    }

    public List<CrawlChapter> getCrawlChapters() {
        return crawlChapters;
    }

    public CrawlNovel getCrawlNovel() {
        return crawlNovel;
    }

    @Override
    public int getCurChapterIndex() {
        return nextChapterIndex;
    }

    public String getCurrentChapterName() {
        return currentChapterName;
    }

    @Override
    public String getEncode() {
        return null;
    }

    @Override
    public int getFontSize() {
        return 0;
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
    public boolean hasNext(Context context) {
        // chapterTotalCount stays 0 until resetChapterInfo sees a list and an in-range index, so
        // before that there is never a next chapter.
        return nextChapterIndex < chapterTotalCount;
    }

    public boolean isLoading() {
        // A task still inside onPostExecute is not yet FINISHED and so counts as loading.
        return requestTask != null && requestTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void next(Context context, ChapterHandler chapterHandler) {
        this.context = context;
        this.nextHandler = chapterHandler;
        if (isLoading() && forContentRead) {
            TipManager.getInstance().showTip(chapterHandler == null ? "正在加载章节内容" : "正在加载下一个章节");
        } else {
            // Preloaded text is used only if it was fetched for this same index; a preload still
            // in flight has set neither field yet.
            if (preLoadChapterIndex == nextChapterIndex && !TextUtils.isEmpty(preLoadContent) && !TextUtils.isEmpty(preLoadTitle)) {
                title = preLoadTitle;
                content = preLoadContent;
                currentChapterName = title;
                onChapterContentLoadSuccess();
                preLoad();
            } else {
                requestTask = new ChapterLoadTask();
                // A fresh cached pool runs the load at once rather than waiting behind other tasks
                // on AsyncTask's default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    requestTask.executeOnExecutor(Executors.newCachedThreadPool());
                } else {
                    requestTask.execute();
                }
            }
        }
    }

    @Override
    public void onComplete(Context context, int fontSize) {

    }

    @Override
    public void onPageChange(Context context, int page, int startPos, int fontSize) {

    }

    private void preLoad() {
        // Captured so the thread fetches a fixed chapter even if nextChapterIndex moves on while
        // it runs.
        final int index = nextChapterIndex;
        // Claiming the index and clearing the text makes any older preload thread drop its result
        // at the check below.
        synchronized (this) {
            preLoadChapterIndex = index;
            preLoadTitle = null;
            preLoadContent = null;
        }
        // At the end of the book no thread is started, and the cleared fields send the next next()
        // to a network load.
        if (hasNext(context)) {
            new Thread() {
                @Override
                public void run() {
                    // Up to five attempts with a one-second pause after each failure. If all fail,
                    // the fields stay null and next() falls back to a network load. The text is
                    // kept only while no later preload has taken over the fields.
                    for (int i = 0; i < 5; i++) {
                        try {
                            CrawlChapter ch = crawlChapters.get(index);
                            String text = CrawlUtils.getChapterContent(ch, chapter);
                            synchronized (CrawlNovelReader.this) {
                                if (preLoadChapterIndex == index) {
                                    preLoadTitle = ch.getName();
                                    preLoadContent = text;
                                }
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }

            }.start();
        }
    }

    private void resetChapterInfo() {
        // An out-of-range index leaves the name and total unchanged.
        if (crawlChapters != null && nextChapterIndex < crawlChapters.size()) {
            currentChapterName = crawlChapters.get(nextChapterIndex).getName();
            chapterTotalCount = crawlChapters.size();
        }
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public void setChapterTotalCount(int chapterTotalCount) {
        this.chapterTotalCount = chapterTotalCount;
    }

    public void setCrawlChapters(List<CrawlChapter> crawlChapters) {
        this.crawlChapters = crawlChapters;
        resetChapterInfo();
    }

    public void setCrawlNovel(CrawlNovel crawlNovel) {
        this.crawlNovel = crawlNovel;
    }

    public void setCurrentChapterName(String currentChapterName) {
        this.currentChapterName = currentChapterName;
    }

    @Override
    public void setNextChapterIndex(int nextChapterIndex) {
        super.setNextChapterIndex(nextChapterIndex);
        resetChapterInfo();
    }

    @Override
    public List<CrawlChapter> syncChapters() {
        try {
            // On failure the old list, possibly null, is kept and returned.
            crawlChapters = CrawlUtils.parseChapters(crawlNovel, chapter);
            resetChapterInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.crawlChapters;
    }

    @Override
    public void updateEncode(String encodeName) {

    }

    public void updatePageCount(int count) {

    }

    private class ChapterLoadTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            // Six attempts first: the initial one plus five retries, one second apart. Then a
            // connectivity probe decides whether to give up or try six more times.
            int retryTime = 5;
            boolean offlineRetried = false;
            // A cancelled task leaves the loop and returns -1; AsyncTask then calls onCancelled
            // rather than onPostExecute.
            while (!isCancelled()) {
                try {
                    if (crawlChapters == null) {
                        crawlChapters = syncChapters();
                    }
                    // title and content are inherited fields, written here from the worker thread.
                    CrawlChapter ch = crawlChapters.get(nextChapterIndex);
                    currentChapterName = ch.getName();
                    title = ch.getName();
                    content = CrawlUtils.getChapterContent(ch, chapter);
                    // No content found on the page is retried like an error.
                    if (content != null) {
                        return 200;
                    }
                } catch (HttpStatusException e) {
                    e.printStackTrace();
                    // A missing page ends the load at once, without retries.
                    if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        return -1;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (retryTime > 0) {
                    retryTime--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Retries used up: if the network itself is unreachable, start one more round of retries
                try {
                    Jsoup.connect("https://www.baidu.com/").get();
                } catch (IOException e) {
                    e.printStackTrace();
                    // With no network after that round as well, the load fails.
                    if (!offlineRetried) {
                        offlineRetried = true;
                        retryTime = 5;
                        continue;
                    }
                }
                // Reached when the probe succeeds, so the network works but the chapter would not
                // load, or when the probe fails a second time.
                return -1;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 200) {
                onChapterContentLoadSuccess();
                preLoad();
            } else {
                // Still RUNNING until this returns: cleared so the skip's next() is not refused as loading.
                requestTask = null;
                onChapterContentLoadFail();
            }
        }

    }

}
