/*
 * Moves a reading cursor through a book by a unit the user picks: sentence, paragraph, page,
 * chapter, note, mark, bookmark or a 5% step. The choice is stored in app preferences as an enum
 * ordinal, with one key for local books and another for network books. It is read in the
 * constructor and rewritten by switchMode and the mode menu. Navigation goes through the shared
 * BookContentRead: it stops reading, plays a page or line sound, moves the TextCursor or jumps to
 * a byte offset, and usually ends with refreshPages. When a page has no further unit, the code
 * flips the page and carries on with the new page's cursor.
 */
package com.elvator.book;

import android.text.TextUtils;

import com.elvator.book.interfaces.BookReader;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class BookTraversal {
    /**
     * Current traversal mode. It is set from the stored ordinal in the constructor and replaced by
     * switchMode or a pick in the mode menu.
     */
    private TraversalMode mode;
    private final BookContentRead contentRead;
    /**
     * Byte offset of the cursor as recorded by fetchText, measured against the endPage string
     * passed to it.
     */
    private int lastPosition;
    private final String prefKey;
    private final boolean localBook;
    /**
     * Shared by jumpChapter and jumpTo. It is set before the first chapter scan starts, so a later
     * request that still finds no chapters gets a spoken prompt instead of a second scan.
     */
    private boolean chapterScanFailed = false;

    public BookTraversal(BookContentRead contentRead, boolean localBook) {
        this.localBook = localBook;
        prefKey = localBook ? "traversal_unit" : "net_traversal_unit";
        this.contentRead = contentRead;
        // The default is SENTENCE's ordinal (0), so a book kind with no stored choice starts in
        // sentence mode.
        int modeIndex = BookApplication.getInstance().getInt(prefKey, TraversalMode.SENTENCE.ordinal());
        mode = TraversalMode.values()[modeIndex];
    }

    public int getLastPosition() {
        return lastPosition;
    }

    /**
     * Returns the next text to read. A non-empty selection is returned as it is when
     * includeSelection is set; otherwise the cursor advances one sentence. The result is null only
     * when the page has no more sentences and no next page can be flipped to.
     */
    public String fetchText(boolean includeSelection, String endPage) {
        TextCursor cursor = contentRead.getCursor();
        if (includeSelection) {
            String selectedText = cursor.getSelectedText();
            if (!TextUtils.isEmpty(selectedText)) {
                lastPosition = cursor.getByteOffset(endPage);
                return selectedText;
            }
        }
        boolean hasMore = cursor.findNextUnit(ReadUnit.Sentence, true);
        String result = cursor.getSelectedText();
        // The offset is recorded before any page flip, so it points into the page the sentence
        // started on.
        lastPosition = cursor.getByteOffset(endPage);
        if (hasMore) {
            return result;
        } else {
            // At the end of a page, the partial sentence is joined with the first sentence of the
            // next page, so a sentence split across pages is read in one piece.
            if (contentRead.flipForward()) {
                cursor = contentRead.getCursor();
                cursor.findNextUnit(ReadUnit.Sentence, true);
                return result + cursor.getSelectedText();
            }
        }
        return null;
    }

    /**
     * Steps the stored mode index by step and skips modes that isAvailable rejects. Example for a
     * network book at CHAPTER (3) with step 1: 4 to 7 are rejected, 8 wraps to 0, and the mode
     * becomes SENTENCE.
     */
    public void switchMode(int step) {
        // When the speak service is enabled, a spoken notice replaces the mode change and nothing
        // is stored.
        if (BookSpeaker.isSpeakServiceEnabled(contentRead)) {
            TipManager.getInstance().speak("该功能公益版用户暂不支持，如需使用此功能，请直接拨打4001234567购买正式版。");
            return;
        }
        TraversalMode[] modes = TraversalMode.values();
        // The start point is the stored index, not the mode field; the two agree because every
        // change writes both.
        int index = BookApplication.getInstance().getInt(prefKey, TraversalMode.SENTENCE.ordinal());
        do {
            index += step;
            // Past the end the index wraps to 0, and below 0 to the last index. The loop ends
            // because SENTENCE is available for every book kind.
            if (index >= modes.length) {
                index = 0;
            } else if (index < 0) {
                index = modes.length - 1;
            }
            mode = TraversalMode.values()[index];
        } while (!mode.isAvailable(localBook));
        BookApplication.getInstance().putInt(prefKey, index);
        TipManager.getInstance().prompt(modes[index].label);
    }

    public void showModeMenu(final ChapterListDialog dialog) {
        dialog.navigateTo(new ChapterListDialog.ListPage() {
            @Override
            public String getTitle() {
                return "浏览模式选择界面";
            }

            @Override
            public void loadItems(List<ListItem> items) {
                // Only available modes are listed. Each item's id is the enum ordinal, so the
                // click handler can map it straight back with values().
                TraversalMode[] values = TraversalMode.values();
                for (int i = 0; i < values.length; i++) {
                    TraversalMode item = values[i];
                    if (item.isAvailable(localBook)) {
                        items.add(new CmdItem(i, item.label));
                    }
                }
            }

            @Override
            public void onSpecialItemClick(ChapterListDialog dialog, CmdItem item) {
                // The ordinal is saved first and the live mode is updated after, so the stored and
                // current modes match.
                BookApplication.getInstance().putInt(prefKey, item.cmdStrId);
                TipManager.getInstance().prompt("设置成功");
                mode = TraversalMode.values()[item.cmdStrId];
                dialog.dismiss();
            }
        });
    }

    /**
     * Moves by one unit of the given kind, independent of the traversal mode. Page units turn the
     * page directly; other units search on the current page and flip only when the search fails.
     */
    public void moveUnit(ReadUnit unit, boolean forward) {
        TextCursor cursor = contentRead.getCursor();
        contentRead.stopReadingState(false);
        if (unit == ReadUnit.Page) {
            contentRead.playPageSound();
            contentRead.turnPage(forward);
        } else {
            contentRead.playLineSound();
            if (!cursor.findNextUnit(unit, forward)) {
                BookContentRead reader = contentRead;
                if (forward ? !reader.flipForward() : !reader.flipBackward()) {
                    // Neither direction can flip further, so the end or start of the file is
                    // announced once.
                    BookContentRead.speakTipOnce(forward ? "已到文件尾" : "已到文件首");
                } else {
                    cursor = contentRead.getCursor();
                    // After a backward flip, the cursor is set on the last character of the new
                    // page's last line so the backward search starts from the page end. For a last
                    // line of length 12, it selects col 11 to 12.
                    if (!forward) {
                        // place the cursor at the end of the previous page
                        int lastCharPos = cursor.getLineLength(cursor.getLineCount() - 1) - 1;
                        cursor.setStartLine(cursor.getLineCount() - 1);
                        cursor.setStartCol(lastCharPos);
                        cursor.setEndLine(cursor.getLineCount() - 1);
                        cursor.setEndCol(cursor.getLineLength(cursor.getLineCount() - 1));
                    }
                    // The unit is searched again on the new page, so the cursor lands on a real
                    // unit and not on the page edge.
                    cursor.findNextUnit(unit, forward);
                }
            }
        }
        contentRead.refreshPages();
        // Character moves speak the character at once instead of resuming continuous reading.
        if (unit != ReadUnit.Char) {
            contentRead.scheduleResume();
        } else {
            BookVoiceConfig.speakCharacter(cursor.getStartChar());
        }
    }

    /**
     * Jumps to the next or previous chapter by comparing chapter start offsets with the cursor's
     * byte offset. When the book has no chapters, it starts a one-time background scan instead.
     * The fetch argument is not read.
     */
    public void jumpChapter(boolean forward, final BookInSelf book, final PageReader reader, String endPage, boolean fetch) {
        TextCursor cursor = contentRead.getCursor();
        contentRead.stopReadingState(false);
        if (mode == TraversalMode.PAGE || mode == TraversalMode.CHAPTER) {
            contentRead.playPageSound();
        } else {
            contentRead.playLineSound();
        }
        final List<ChapterItem> chapters = book.getBookChapters();
        if (chapters.isEmpty()) {
            if (chapterScanFailed) {
                TipManager.getInstance().prompt("该书籍没有区分章节");
                return;
            }
            chapterScanFailed = true;
            // The scan only fills and saves the chapter list; no jump follows, so the user has to
            // ask again once it finishes.
            AsyncTaskDialog.open(contentRead, null, "智能断章节", new DefaultAsyncTask() {
                private final List<ChapterItem> localChapters = new LinkedList<ChapterItem>();
                private final List<ChapterItem> netChapters = new LinkedList<ChapterItem>();

                public Integer doInBackground(AsyncTaskDialog dialog) {
                    // Local chapter markers win: network chapters are used only when the local
                    // scan found none. A result of 200 is success and -1 leads to onFail.
                    reader.findChapters(localChapters, netChapters);
                    if (!localChapters.isEmpty()) {
                        BookshelfDbHelper.saveChapters(contentRead, book.bookid, localChapters);
                        // The chapters are appended to the list returned by getBookChapters, which
                        // the next call reads.
                        chapters.addAll(localChapters);
                        return 200;
                    }
                    if (!netChapters.isEmpty()) {
                        BookshelfDbHelper.saveChapters(contentRead, book.bookid, netChapters);
                        chapters.addAll(netChapters);
                        return 200;
                    }
                    return -1;
                }

                public boolean onSuccess() {
                    return false;
                }

                public boolean onFail(int result) {
                    TipManager.getInstance().prompt("该书籍没有区分章节");
                    return true;
                }
            });
        } else {
            ChapterItem nextChapter = null;
            if (forward) {
                // Forward takes the first chapter that starts strictly after the cursor. With
                // starts 0, 500 and 1200 and the cursor at 700, the target is 1200; backward gives
                // 0.
                for (int i = 0; i < chapters.size(); i++) {
                    ChapterItem chapter = chapters.get(i);
                    if (chapter.getStartPos() > cursor.getByteOffset(endPage)) {
                        nextChapter = chapter;
                        break;
                    }
                }
            } else {
                // The last chapter starting at or before the cursor is the current one, so the previous
                // chapter is one index earlier. In the first chapter there is none.
                for (int i = chapters.size() - 1; i >= 0; i--) {
                    ChapterItem chapter = chapters.get(i);
                    if (chapter.getStartPos() <= cursor.getByteOffset(endPage)) {
                        if (i > 0) {
                            ChapterItem prev = chapters.get(i - 1);
                            nextChapter = prev;
                        }
                        break;
                    }
                }
            }
            if (nextChapter != null) {
                contentRead.jumpToPageAsync(nextChapter.getStartPos(), true);
            } else {
                TipManager.getInstance().speak(forward ? "没有下一章了" : "没有上一章了");
            }
        }
        contentRead.refreshPages();
    }

    /**
     * Moves one step in the current traversal mode. When justMove is set, it acts only in
     * SENTENCE, PARAGRAPH and PAGE modes and returns at once in all others.
     */
    public void jumpTo(boolean justMove, boolean forward, BookReader book, PageReader reader, String endPage, boolean fetch) {
        String message;
        TextCursor cursor = contentRead.getCursor();
        if (justMove) {
            switch (mode) {
                default:
                    return;

                case SENTENCE:
                case PARAGRAPH:
                case PAGE:
                    break;
            }
        }
        contentRead.stopReadingState(false);
        if (mode == TraversalMode.PAGE || mode == TraversalMode.CHAPTER) {
            contentRead.playPageSound();
        } else {
            contentRead.playLineSound();
        }
        switch (mode) {
            case CHAPTER:
                // For crawled novels, getNextChapterIndex is one past the current chapter. Forward
                // loads that index; backward subtracts 2. Example: next index 5 means the current
                // chapter is 4, so backward loads 3.
                if (book instanceof CrawlNovelReader) {
                    CrawlNovelReader crawlReader = (CrawlNovelReader) book;
                    List<CrawlChapter> chapters = crawlReader.getCrawlChapters();
                    int chapterIndex = crawlReader.getNextChapterIndex();
                    if (!forward) {
                        chapterIndex -= 2;
                    }
                    // An index outside the chapter list means the first or last chapter has been
                    // reached; only a spoken message follows.
                    if (chapterIndex < 0 || chapterIndex >= chapters.size()) {
                        TipManager tips = TipManager.getInstance();
                        if (forward) {
                            message = "没有下一章了";
                        } else {
                            message = "没有上一章了";
                        }
                        tips.speak(message);
                        break;
                    } else {
                        // The target index is stored first, because next() loads whichever chapter
                        // the next index names.
                        crawlReader.setNextChapterIndex(chapterIndex);
                        crawlReader.next(contentRead, contentRead);
                        break;
                    }
                } else if (book instanceof BookInSelf) {
                    final BookInSelf self = (BookInSelf) book;
                    final List<ChapterItem> chapters = self.getBookChapters();
                    if (chapters.isEmpty()) {
                        if (chapterScanFailed) {
                            TipManager.getInstance().prompt("该书籍没有区分章节");
                            return;
                        }
                        chapterScanFailed = true;
                        AsyncTaskDialog.open(contentRead, null, "智能断章节", new DefaultAsyncTask() {
                            private final List<ChapterItem> localChapters = new LinkedList<ChapterItem>();
                            private final List<ChapterItem> netChapters = new LinkedList<ChapterItem>();

                            public Integer doInBackground(AsyncTaskDialog dialog) {
                                reader.findChapters(localChapters, netChapters);
                                if (!localChapters.isEmpty()) {
                                    BookshelfDbHelper.saveChapters(contentRead, self.bookid, localChapters);
                                    chapters.addAll(localChapters);
                                    return 200;
                                }
                                if (!netChapters.isEmpty()) {
                                    BookshelfDbHelper.saveChapters(contentRead, self.bookid, netChapters);
                                    chapters.addAll(netChapters);
                                    return 200;
                                }
                                return -1;
                            }

                            public boolean onSuccess() {
                                return false;
                            }

                            public boolean onFail(int result) {
                                TipManager.getInstance().prompt("该书籍没有区分章节");
                                return true;
                            }
                        });
                    } else {
                        ChapterItem nextChapter = null;
                        if (forward) {
                            for (int i = 0; i < chapters.size(); i++) {
                                ChapterItem chapter = chapters.get(i);
                                if (chapter.getStartPos() > cursor.getByteOffset(endPage)) {
                                    nextChapter = chapter;
                                    break;
                                }
                            }
                        } else {
                            for (int i = chapters.size() - 1; i >= 0; i--) {
                                ChapterItem chapter = chapters.get(i);
                                if (chapter.getStartPos() <= cursor.getByteOffset(endPage)) {
                                    if (i > 0) {
                                        ChapterItem prev = chapters.get(i - 1);
                                        nextChapter = prev;
                                    }
                                    break;
                                }
                            }
                        }
                        if (nextChapter != null) {
                            contentRead.jumpToPageAsync(nextChapter.getStartPos(), true);
                        } else {
                            TipManager tips = TipManager.getInstance();
                            if (forward) {
                                message = "没有下一章了";
                            } else {
                                message = "没有上一章了";
                            }
                            tips.speak(message);
                        }
                    }
                } else {
                    // Books that are neither crawled novels nor held in self cannot jump by
                    // chapter, so only a forced spoken message is given.
                    Fusion.syncForceTTS("不支持章节跳转!");
                    break;
                }
                break;
            case NOTE:
            case SIGN:
                // NOTE and SIGN share one list source; the boolean asks for notes when true and
                // for marks when false.
                BookInSelf self = (BookInSelf) book;
                List<Bookmark> notes = self.getBookNotes(mode == TraversalMode.NOTE);
                if (notes.isEmpty()) {
                    TipManager.getInstance().speak("没有任何" + mode.label);
                    break;
                } else {
                    Bookmark nextNote = null;
                    if (forward) {
                        for (int i = 0; i < notes.size(); i++) {
                            Bookmark note = notes.get(i);
                            // The comparison is strict both ways, so a note starting exactly at
                            // the cursor offset is skipped going forward and going back.
                            if (note.getStartPos() > cursor.getByteOffset(endPage)) {
                                nextNote = note;
                                break;
                            }
                        }
                    } else {
                        for (int i = notes.size() - 1; i >= 0; i--) {
                            Bookmark note = notes.get(i);
                            if (note.getStartPos() < cursor.getByteOffset(endPage)) {
                                nextNote = note;
                                break;
                            }
                        }
                    }
                    if (nextNote != null) {
                        contentRead.jumpToPageAsync(nextNote.getStartPos(), true);
                    } else {
                        TipManager tips = TipManager.getInstance();
                        Object[] formatArgs = new Object[2];
                        formatArgs[0] = forward ? "下" : "上";
                        formatArgs[1] = mode.label;
                        // The message is built from the direction word and the mode label, so NOTE
                        // and SIGN share one template.
                        tips.speak(MessageFormat.format("没有{0}一个{1}了", formatArgs));
                    }
                }
                break;
            case BOOKMARK:
                self = (BookInSelf) book;
                List<PageRecord> bookmarks = self.getBookMarks();
                if (bookmarks.isEmpty()) {
                    TipManager.getInstance().speak("没有任何书签！");
                } else {
                    PageRecord nextBookmark = null;
                    if (forward) {
                        for (int i = 0; i < bookmarks.size(); i++) {
                            PageRecord bookmark = bookmarks.get(i);
                            // Bookmarks are compared with the cursor's byte offset through
                            // getPageIndex, and that same value is the jump target.
                            if (bookmark.getPageIndex() > cursor.getByteOffset(endPage)) {
                                nextBookmark = bookmark;
                                break;
                            }
                        }
                    } else {
                        for (int i = bookmarks.size() - 1; i >= 0; i--) {
                            PageRecord bookmark = bookmarks.get(i);
                            if (bookmark.getPageIndex() < cursor.getByteOffset(endPage)) {
                                nextBookmark = bookmark;
                                break;
                            }
                        }
                    }
                    if (nextBookmark != null) {
                        contentRead.jumpToPageAsync(nextBookmark.getPageIndex(), true);
                    } else {
                        TipManager.getInstance().speak(forward ? "没有下一书签了" : "没有上一书签了");
                    }
                }
                break;
            case PERCENTAGE:
                // The step is a twentieth of the file length, that is 5%. Example: length 1000
                // gives gap 50, and the cursor at 300 going forward gives pos 350.
                int fileSize = (int) reader.getFileLength();
                int gap = fileSize / 20;
                final int pos = cursor.getByteOffset(endPage) + (forward ? gap : -gap);
                // Only positions strictly inside the file are used. Otherwise the
                // remaining-content message is spoken and the method returns without refreshPages.
                if (pos < fileSize && pos > 0) {
                    // The ratio is rounded half-up to two decimals and turned into a whole
                    // percentage; 350 of 1000 gives 0.35, spoken as 35. The jump runs in the
                    // callback after the speech.
                    TipManager.getInstance().speak("百分之" + new BigDecimal((float) pos / (float) fileSize).setScale(2, 4).movePointRight(2).intValue(), new Runnable() {
                        public void run() {
                            contentRead.jumpToPageAsync(pos, true);
                        }
                    });
                    break;
                } else {
                    Fusion.syncTTS("剩余不足百分之5的内容了!");
                    return;
                }
            case PAGE:
                contentRead.turnPage(forward);
                break;
            case SENTENCE:
            case PARAGRAPH:
                // Sentence and paragraph steps search on the current page first. When that fails,
                // the page is flipped and the partial unit is joined with the first unit on the
                // new page.
                boolean hasMore = cursor.findNextUnit(mode == TraversalMode.SENTENCE ? ReadUnit.Sentence : ReadUnit.Paragraph, forward);
                String result = cursor.getSelectedText();
                if (!hasMore) {
                    if (forward ? contentRead.flipForward() : contentRead.flipBackward()) {
                        cursor = contentRead.getCursor();
                        if (!forward) {
                            // As in moveUnit, a backward flip places the cursor on the last
                            // character of the new page before searching.
                            int lastCharPos = cursor.getLineLength(cursor.getLineCount() - 1) - 1;
                            cursor.setStartLine(cursor.getLineCount() - 1);
                            cursor.setStartCol(lastCharPos);
                            cursor.setEndLine(cursor.getLineCount() - 1);
                            cursor.setEndCol(cursor.getLineLength(cursor.getLineCount() - 1));
                        }
                        cursor.findNextUnit(mode == TraversalMode.SENTENCE ? ReadUnit.Sentence : ReadUnit.Paragraph, forward);
                        result += cursor.getSelectedText();
                    } else {
                        BookContentRead.speakTipOnce(forward ? "已到文件尾" : "已到文件首");
                    }
                }
                // With fetch set, the text is handed to the reader as pending text instead of
                // resuming reading straight away.
                if (fetch) {
                    contentRead.setPendingText(result);
                } else {
                    contentRead.scheduleResume();
                }
                break;
        }
        contentRead.refreshPages();
    }

    public String getLabel() {
        return mode.label;
    }

    /**
     * The ordinals are what preferences store and what menu item ids carry, so reordering the
     * constants would change the meaning of saved choices.
     */
    private enum TraversalMode {
        SENTENCE("按句"),
        PARAGRAPH("段落"),
        PAGE("页码"),
        CHAPTER("章节"),
        NOTE("笔记"),
        SIGN("标记"),
        BOOKMARK("书签"),
        PERCENTAGE("百分比");

        private final String label;

        TraversalMode(String label) {
            this.label = label;
        }

        /**
         * Sentence, paragraph, page and chapter are open to every book. Note, mark, bookmark and
         * percentage modes only to local books.
         */
        boolean isAvailable(boolean localBook) {
            switch (this) {
                case CHAPTER:
                case SENTENCE:
                case PARAGRAPH:
                case PAGE:
                    return true;
            }
            return localBook;
        }
    }

    /**
     * Units for moveUnit and the cursor's unit search. Char and Page are handled separately in
     * moveUnit.
     */
    public enum ReadUnit {
        Char,
        Paragraph,
        Sentence,
        Page
    }
}
