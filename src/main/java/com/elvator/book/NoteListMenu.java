/*
 * List page of a book's notes or signs, chosen by isNote, headed by a single search command.
 * Picking an entry opens NoteOperationMenu with this same notes list, so deletions made there
 * change the list this page shows.
 */
package com.elvator.book;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.InputDialog;

import java.util.List;

class NoteListMenu extends ChapterListDialog.ListPage {
    final BookMenu menu;
    final boolean isNote;
    final BookInSelf self;
    final List notes;
    final PageReader pageReader;

    NoteListMenu(BookMenu menu, boolean isNote, List notes,
            BookInSelf self, PageReader pageReader) {
        this.menu = menu;
        this.isNote = isNote;
        this.notes = notes;
        this.self = self;
        this.pageReader = pageReader;
    }

    @Override
    public String getTitle() {
        return isNote ? "笔记列表界面" : "标记列表界面";
    }

    @Override
    public void onSpecialItemClick(ChapterListDialog dialog, CmdItem cmdItem) {
        InputDialog.openInput(menu.reader, "请输入搜索关键字", null, null,
                1, InputDialog.DefaultValidator,
                new NoteSearchInputHandler(this, dialog));
    }

    @Override
    public void onItemClick(ChapterListDialog dialog, ListItem listItem) {
        Bookmark bookMark = (Bookmark) listItem;
        menu.showNoteDetail(dialog, self, notes, bookMark, isNote);
    }

    @Override
    public void loadItems(List<ListItem> listItems) {
        listItems.add(new CmdItem(0, "搜索" + (isNote ? "笔记" : "标记")));
        listItems.addAll(notes);
    }
}
