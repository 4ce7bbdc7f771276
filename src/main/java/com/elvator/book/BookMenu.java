/*
 * Builds the reading menu and its sub-pages for a book reader. showReadMenu pauses speech and
 * opens a ChapterListDialog whose root page is a MenuHandler. MenuHandler calls back into this
 * class to run keyword searches and to push chapter lists, note lists, note details and the
 * auto-sleep page onto the same dialog through navigateTo. reader is used for dialogs, strings and
 * page jumps, while host is the book source that decides which menu items appear.
 */
package com.elvator.book;

import com.elvator.book.interfaces.BookReader;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class BookMenu {
   
    /**
     * MenuHandler uses each constant's ordinal as its CmdItem id and maps a click back through
     * values(), so ids stay consistent as long as both sides read the same values() array. Plain
     * and Net_ variants share labels but filterByNet never lists both kinds together.
     */
    enum MenuItem {
        AddBookMark("添加书签"),
        JumpPage("页码跳转"),
        JumpPos("位置跳转"),
        JumpMode("浏览模式"),
        Find("搜索关键字"),
        Chapter("章节"),
        Note("笔记"),
        Sign("标记"),
        Net_AddBookMark("添加书签"),
        Net_Chapter("章节跳转"),
        Net_JumpMode("浏览模式"),
        AutoSleep("定时睡眠");

        final String label;
        MenuItem(String label) {
            this.label = label;
        }

        // Local-book items are shown for a BookInSelf, Net_ items for any other reader
        boolean filterByNet(boolean isLocalBook) {
            // Constants not named in the switch reach default and are listed for both kinds of
            // book, as AutoSleep is. A new constant lands there unless it is added to a case.
            switch (this) {
                case Net_AddBookMark:
                case Net_Chapter:
                case Net_JumpMode:
                    return !isLocalBook;
                case AddBookMark:
                case JumpPage:
                case JumpPos:
                case JumpMode:
                case Find:
                case Chapter:
                case Note:
                case Sign:
                    return isLocalBook;
                default:
                    return true;
            }
        }
    }
    
    final BookContentRead reader;
    final BookReader host;
    
    public BookMenu(BookContentRead reader, BookReader host) {
        this.reader = reader;
        this.host = host;
    }
    
    /**
     * Unchecked cast, valid only when isBookInSelf is true. MenuHandler reaches it only from items
     * that filterByNet shows for local books, and from the -1 voice item, which is added only for
     * a BookInSelf.
     */
    final BookInSelf getBookInSelf() {
        return (BookInSelf) host;
    }
    
    final boolean isBookInSelf() {
        return host instanceof BookInSelf;
    }
    
    /**
     * Runs findOccurrences in the background and turns every hit position into a ChapterItem2
     * holding that position and the page text read there. On success it lists them, and picking
     * one jumps to its start position.
     */
    void doSearch(PageReader pageReader, String kw) {
        AsyncTaskDialog.open(reader, null, "搜索", new DefaultAsyncTask() {
            // Filled in doInBackground and read later by loadItems in onSuccess; each search gets
            // a fresh list.
            private List<ChapterItem2> items = new ArrayList<ChapterItem2>();
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                List<Integer> list = pageReader.findOccurrences(kw);
                if (!list.isEmpty()) {
                    for (Integer pos : list) {
                        String text = pageReader.readPageText(pos.intValue());
                        ChapterItem2 item = new ChapterItem2(pos, text);
                        items.add(item);
                    }
                    // Returns 200 when at least one hit was found and -1 for none, matching the
                    // no-result tip in onFail.
                    return 200;
                }
                return -1;
            }

            @Override
            public boolean onFail(int result) {
                TipManager.getInstance().speakTip("没有搜索到关键字");
                return true;
            }

            @Override
            public boolean onSuccess() {
                ChapterListDialog.show2(reader, "搜索结果界面", new ChapterListDialog.ListPage(){
                    
                    @Override
                    public String getTitle() {
                        return "搜索结果界面";
                    }

                    @Override
                    public void onItemClick(ChapterListDialog dialog,
                            ListItem listItem) {
                        ChapterItem2 item = (ChapterItem2) listItem;
                        reader.jumpToPageAsync(item.getStartPos(), true);
                        dialog.dismiss();
                    }

                    @Override
                    public void loadItems(List<ListItem> listItems) {
                        listItems.addAll(items);
                    }});
                return true;
            }});
    }
    
    /**
     * Each CmdItem id is its position i in autoSleepItems, and indexes maps that id one to one
     * onto the stored value for 0..9. For example, picking the fourth entry stores 3, which
     * MenuHandler.loadItems later shows as auto_sleep_15min.
     */
    final void showAutoSleepMenu(final ChapterListDialog dialog) {
        dialog.navigateTo(new ChapterListDialog.ListPage() {
            private final int[] indexes = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, };
            @Override
            public String getTitle() {
                return "读书定时睡眠设置界面";
            }

            @Override
            public void onSpecialItemClick(ChapterListDialog dialog,
                    CmdItem cmdItem) {
                int index = indexes[cmdItem.cmdStrId];
                BookApplication.getInstance().setBookReadAutoSleepValue(index);
                Fusion.syncForceTTS("设置成功!");
                dialog.dismiss();
            }

            @Override
            public void loadItems(List<ListItem> listItems) {
                // The order must match the array in MenuHandler.loadItems, because the stored
                // index is looked up there.
                int[] autoSleepItems = new int[] { 
                        R.string.no_auto_sleep, R.string.auto_sleep_5min,
                        R.string.auto_sleep_10min, R.string.auto_sleep_15min,
                        R.string.auto_sleep_20min, R.string.auto_sleep_30min,
                        R.string.auto_sleep_45min, R.string.auto_sleep_60min,
                        R.string.auto_sleep_90min, R.string.auto_sleep_120min,};
                for (int i = 0; i < autoSleepItems.length; i++) {
                    int resId = autoSleepItems[i];
                    CmdItem cmdItem = new CmdItem(i, reader.getString(resId));
                    listItems.add(cmdItem);
                }
            }});
    }
    
    /**
     * The page count is the chapter count divided by 10, rounded up: 25 chapters give 2 + 1 = 3
     * pages, 20 give 2, and none give 0.
     */
    void showChapterList(ChapterListDialog dialog, BookInSelf bookInSelf) {
        List<ChapterItem> chapters = bookInSelf.getBookChapters();
        int pageCount;
        if (chapters.size() % 10 == 0) {
            pageCount = chapters.size() / 10;
        } else {
            pageCount = chapters.size() / 10 + 1;
        }
        dialog.navigateTo(new ChapterListMenu(this, pageCount, chapters, dialog));
    }
    
    /**
     * notes is null to load every note or sign of the book, or a prepared list such as search
     * results. Text is loaded for each entry before the page is pushed. An empty list only shows a
     * tip and stays on the current page.
     */
    void showNoteList(ChapterListDialog dialog, BookInSelf bookInSelf, PageReader pageReader,
            boolean isNote, List<Bookmark> notes) {
        if (notes == null) {
            notes = bookInSelf.getBookNotes(isNote);
        }
        if (notes.isEmpty()) {
            TipManager.getInstance().showTip("您还未添加任何" + (isNote ? "笔记" : "标记"));
            return;
        }
        for (Bookmark note : notes) {
            note.loadText(pageReader);
        }
        dialog.navigateTo(new NoteListMenu(this, isNote, notes, bookInSelf, pageReader));
    }
    
    void showNoteDetail(ChapterListDialog dialog, BookInSelf bookInSelf,
            List<Bookmark> notes, Bookmark bookmark, boolean isNote) {
        dialog.navigateTo(new NoteOperationMenu(this, isNote, bookmark, bookInSelf, notes));
    }
    
    /**
     * Uses the same rounding as showChapterList over the crawler's chapters; CrawlChapterListMenu
     * does the paging.
     */
    void showCrawlChapterList(ChapterListDialog dialog, CrawlNovelReader crawler) {
        List<CrawlChapter> chapters = crawler.getCrawlChapters();
        int pageCount;
        if (chapters.size() % 10 == 0) {
            pageCount = chapters.size() / 10;
        } else {
            pageCount = chapters.size() / 10 + 1;
        }
        dialog.navigateTo(
                new CrawlChapterListMenu(this, pageCount, chapters, crawler, dialog));
    }
    
    /**
     * Speech is paused before the menu opens.
     */
    public void showReadMenu(final PageReader pageReader, final BookTraversal traversal) {
        BookSpeaker.getInstance().pause();
        ChapterListDialog.show2(reader, "阅读菜单", new MenuHandler(this, traversal, pageReader));
    }
    
}
