/*
 * Reads a web novel chapter by chapter: a site parser supplies the chapter list and each chapter's
 * text, while the reader tracks the next index, its name and the total count. next starts a
 * ChapterLoadTask that fetches the list if missing, loads the chapter at nextChapterIndex into
 * title and content with retries, and reports through the base class's success or fail hook.
 * Setters that change the list or index call resetChapterInfo so the cached name and count follow.
 * Readers are also rebuilt from stored JSON, hence the no-argument constructor and setters, with
 * the chapter list excluded from serialization.
 */
package com.elvator.crawlerbook;

import android.content.Context;
import android.os.AsyncTask;

import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.TipManager;
import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.parser.BaseSiteParser;
import com.elvator.crawlerbook.parser.SiteStrategy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

/**
 * 小说章节
 * 网络书源类
 */
public class NovelChapterReader extends NetNovelRead {

    /**
     * Set by the full constructor, by setStrategy, or from the deprecated JSON fields.
     */
    private BaseSiteParser crawlerStrategy;
    /**
     * setStrategy creates a fresh parser from this, so a reader restored from JSON regains a
     * parser.
     */
    private SiteStrategy strategy;
    private CrawlNovel crawlNovel;
    /**
     * The running or most recent load; isLoading reads its status and cancel interrupts it.
     */
    private ChapterLoadTask requestTask;
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    private List<CrawlChapter> crawlChapters;
    private int chapterTotalCount;
    private String currentChapterName = "";


    /**
     * The parser is rebuilt after either setter; only once both the JSON and class name are set
     * can parsing succeed, and until then the exception is only printed.
     */
    @Deprecated
    private String crawlerStrategyJsonStr;
    @Deprecated
    private String crawlerStrategyClassName;


    public NovelChapterReader() {

    }

    public NovelChapterReader(BaseSiteParser crawlerStrategy, CrawlNovel crawlNovel, List<CrawlChapter> chapters, int chapterIndex) {
        this.crawlerStrategy = crawlerStrategy;
        // The book name comes from the parser's own novel, not from the crawlNovel argument.
        this.bookName = crawlerStrategy.getNovel().getNovelName();
        this.crawlChapters = chapters;
        this.nextChapterIndex = chapterIndex;
        this.strategy = SiteStrategy.fromStrategyClass(crawlerStrategy.getClass());
        this.crawlNovel = crawlNovel;
        resetChapterInfo();
    }


    private void resetChapterInfo() {
        // A missing list or out-of-range index leaves name and count unchanged; e.g. index 10 with
        // 10 chapters updates nothing.
        if (crawlChapters != null && nextChapterIndex < crawlChapters.size()) {
            this.currentChapterName = crawlChapters.get(nextChapterIndex).getName();
            this.chapterTotalCount = crawlChapters.size();
        }
    }

    @Override
    public void onPageChange(Context context, int page, int startPos, int fontSize) {

    }

    public void updatePageCount(int count) {

    }

    @Deprecated
    private void resetCrawlerStrategy() {
        try {
            crawlerStrategy = (BaseSiteParser) com.alibaba.fastjson.JSON.parseObject(crawlerStrategyJsonStr, Class.forName(crawlerStrategyClassName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addBookMark(Context context, int startPos, int page, String snippet) {
        // The position arguments are not used; the record is built from this object.
        RecordProvider.addRecord(context, this);
    }

    @Override
    public void cancel() {
        if (isLoading()) {
            // Only an unfinished task is cancelled; true allows its worker thread to be
            // interrupted.
            requestTask.cancel(true);
        }
    }

    @Override
    public String currentChapterName() {
        return currentChapterName;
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

    @Deprecated
    public String getCrawlerStrategyClassName() {
        return crawlerStrategyClassName;
    }

    @Deprecated
    public String getCrawlerStrategyJsonStr() {
        return crawlerStrategyJsonStr;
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

    public SiteStrategy getStrategy() {
        return strategy;
    }

    @Override
    public boolean hasNext(Context context) {
        // Uses the cached count, which stays 0 until a list is set with a valid index.
        return nextChapterIndex < chapterTotalCount;
    }

    public boolean isLoading() {
        // A task that never started or has finished counts as idle; the fail path in onPostExecute
        // also clears requestTask.
        return requestTask != null && requestTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void next(Context context, ChapterHandler chapterHandler) {
        this.context = context;
        this.nextHandler = chapterHandler;
        // Only a reader with forContentRead set refuses a request while one is loading.
        if (isLoading() && forContentRead) {//章节仍在加载中
            TipManager.getInstance().showTip((chapterHandler == null) ? "正在加载章节内容" : "正在加载下一个章节");
            return;
        }
        // An AsyncTask runs only once, so each call builds a new one.
        requestTask = new ChapterLoadTask();
        requestTask.execute();
    }

    @Override
    public void onComplete(Context context, int fontSize) {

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

    @Deprecated
    public void setCrawlerStrategyClassName(String crawlerStrategyClassName) {
        this.crawlerStrategyClassName = crawlerStrategyClassName;
        resetCrawlerStrategy();
    }

    @Deprecated
    public void setCrawlerStrategyJsonStr(String crawlerStrategyJsonStr) {
        this.crawlerStrategyJsonStr = crawlerStrategyJsonStr;
        resetCrawlerStrategy();
    }


    public void setCurrentChapterName(String currentChapterName) {
        this.currentChapterName = currentChapterName;
    }

    @Override
    public void setNextChapterIndex(int nextChapterIndex) {
        super.setNextChapterIndex(nextChapterIndex);
        resetChapterInfo();
    }

    public void setStrategy(SiteStrategy strategy) {
        this.strategy = strategy;
        try {
            // newInstance needs a public no-argument constructor on the parser class; on failure
            // the previous parser stays and the error is only printed.
            crawlerStrategy = strategy.getStrategyClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<CrawlChapter> syncChapters() {
        try {
            // The parser must have the novel before getChapters; any exception keeps the previous
            // list, which is returned and may be null.
            crawlerStrategy.setNovel(crawlNovel);
            crawlChapters = crawlerStrategy.getChapters();
            resetChapterInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crawlChapters;
    }

    @Override
    public void updateEncode(String encodeName) {

    }


    private class ChapterLoadTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            CrawlChapter nextChapter = null;
            // Five retries one second apart after the first failure, so six attempts per round.
            int tries = 5;
            boolean offlineRetried = false;

            while (true) {

                // Checked before each attempt, so a cancel ends the loop at the next pass.
                if (isCancelled()) {
                    return -1;
                }

                try {
                    // A list that stays null or an out-of-range index throws here and counts as a
                    // failed attempt.
                    if (crawlChapters == null) {
                        crawlChapters = syncChapters();
                    }
                    nextChapter = crawlChapters.get(nextChapterIndex);
                    // Name and title are set before the content request, so they name the chapter
                    // being tried even if loading fails.
                    currentChapterName = title = crawlChapters.get(nextChapterIndex).getName();
                    content = crawlerStrategy.getContent(nextChapter);
                    return 200;
                } catch (HttpStatusException statusException) {
                    statusException.printStackTrace();
                    // A 404 ends at once since the page is missing; other HTTP statuses fall
                    // through to a retry.
                    if (statusException.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        return -1;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (tries > 0) {
                    tries--;
                    try {
                        // cancel(true) interrupts this sleep; the exception is printed and the
                        // next cancel check returns -1.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    try {
                        // Retries are used up. If this fixed page is unreachable, the network is
                        // taken as down and one more round of five begins; after that, or if it
                        // answers, the load fails.
                        Jsoup.connect("http://www.baidu.com/").get();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // 网络不通时再重新开始一轮重试，只此一次
                        if (!offlineRetried) {
                            offlineRetried = true;
                            tries = 5;
                            continue;
                        }
                    }
                    break;
                }

            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A cancelled task skips this method, since AsyncTask calls onCancelled instead, so
            // neither hook runs after cancel.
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
