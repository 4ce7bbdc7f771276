/*
 * Detects chapters in a local book that has none, saves them and then opens the chapter list.
 * findChapters fills two candidate groups. The first non-empty group is stored in the database and
 * appended to the chapters list handed in by MenuHandler, and onSuccess shows the list through
 * BookMenu.showChapterList.
 */
package com.elvator.book;

import com.elvator.common.TipManager;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.util.LinkedList;
import java.util.List;

class ChapterAutoDetectTask extends DefaultAsyncTask {
    final MenuHandler menuHandler;
    final ChapterListDialog dialog;
    final BookInSelf self;
    final List chapters;
    private final List<ChapterItem> firstGroup = new LinkedList<ChapterItem>();
    private final List<ChapterItem> secondGroup = new LinkedList<ChapterItem>();

    ChapterAutoDetectTask(MenuHandler menuHandler,
            ChapterListDialog dialog, BookInSelf self, List chapters) {
        this.menuHandler = menuHandler;
        this.dialog = dialog;
        this.self = self;
        this.chapters = chapters;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        menuHandler.pageReader.findChapters(firstGroup, secondGroup);
        int result;
        // The first group wins whenever it has entries and the second is only a fallback. With
        // both groups empty the result is -1, the same code doSearch uses for no result.
        if (!firstGroup.isEmpty()) {
            BookshelfDbHelper.saveChapters(menuHandler.menu.reader, self.bookid, firstGroup);
            chapters.addAll(firstGroup);
            result = 200;
        } else if (!secondGroup.isEmpty()) {
            BookshelfDbHelper.saveChapters(menuHandler.menu.reader, self.bookid, secondGroup);
            chapters.addAll(secondGroup);
            result = 200;
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public boolean onFail(int result) {
        TipManager.getInstance().speakTip("该书籍没有区分章节");
        return true;
    }

    @Override
    public boolean onSuccess() {
        menuHandler.menu.showChapterList(dialog, self);
        return true;
    }
}
