package com.elvator.book.interfaces;

import android.content.Context;

import com.elvator.book.BookContentRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.support.Fusion;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Base for a BookReader that fetches chapters from a web site. Subclasses load a chapter into
 * title and content, then call onChapterContentLoadSuccess or onChapterContentLoadFail; both
 * callbacks advance nextChapterIndex. In content-read mode a loaded chapter is written to one file
 * in app storage and either opened with BookContentRead or handed to the handler, and then the
 * book record is saved. Otherwise title and content go straight to nextHandler. The callbacks read
 * the shared context and nextHandler fields, so these must be set by the time a load finishes.
 */
public abstract class NetNovelRead implements BookReader {
    protected Context context;
    protected String webSite;

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    protected String title;

    protected String content;

    // 章节序号
    protected int nextChapterIndex;
    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    protected String bookName;
    protected int id = -1;

    /**
     * Starts true, so saving to a file and the spoken skip notice are on unless
     * setForContentRead(false) is called.
     */
    protected boolean forContentRead = true;

    protected ChapterHandler nextHandler;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Passes a null handler, so in content-read mode a successful load opens the book directly
     * instead of calling back.
     */
    public void next(Context context, int nextChapterIndex) {
        this.nextChapterIndex = nextChapterIndex;
        next(context, null);
    }

    /**
     * The index moves past the failed chapter before calling next again with the stored context
     * and handler, while a chapter is left. A run of failures therefore skips chapters one at a time. The spoken notice is
     * given only in content-read mode.
     */
    protected void onChapterContentLoadFail() {
        nextChapterIndex++;
        if (isForContentRead()) {
            Fusion.syncForceTTS("章节资源不存在，跳过一个章节");
        }
        // Past the last chapter there is nothing left to skip to.
        if (hasNext(context)) {
            next(context, nextHandler);
        }
    }

    protected void onChapterContentLoadSuccess() {
        // The index moves past the loaded chapter first, so the next call to next fetches the
        // following one.
        nextChapterIndex++;
        if (isForContentRead()) {
            File file = saveToFile(context, title, content);
            // With no handler, the file is opened in BookContentRead using this reader.
            if (nextHandler == null) {
                BookContentRead.openBook(context, file.getAbsolutePath(), this);
            } else {
                nextHandler.onChapterFileReady(file.getAbsolutePath());
            }
            RecordProvider.saveBook(context, this);
        } else {
            // This branch dereferences nextHandler unchecked, so content-only mode needs a
            // handler.
            nextHandler.onChapterContentReady(title, content);
        }
    }

    public File saveToFile(Context context, String title, String content) {
        // Every chapter goes to the same smbook.txt path, replacing the previous chapter's text.
        String path = context.getFilesDir().getAbsolutePath() + "/smbook.txt";
        File result = new File(path);
        // try-with-resources closes the writer. An IOException is only printed, and the File is
        // returned either way.
        try (Writer fWriter = new FileWriter(result)) {
            // Writes the title followed by a blank line: "Ch1" and "text" give "Ch1\n\ntext". A
            // missing title writes only the content.
            if (!Fusion.isEmpty(title)) {
                fWriter.append(title);
                fWriter.append("\n\n");
            }
            fWriter.append(content);
            fWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    public boolean isForContentRead() {
        return forContentRead;
    }

    public void setForContentRead(boolean forContentRead) {
        this.forContentRead = forContentRead;
    }

    public abstract List<?> syncChapters();

    public int getNextChapterIndex() {
        return nextChapterIndex;
    }

    public void setNextChapterIndex(int value) {
        nextChapterIndex = value;
    }

    public abstract int getCurChapterIndex();

    public abstract int getChapterTotalCount();
}
