/*
 * Filters the notes shown by a NoteListMenu with Bookmark.matches and, when something matches,
 * pushes a new list page over the filtered copy. Passing a non-null list stops showNoteList from
 * reloading every note. An empty result only speaks a message and stays on the current page.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.List;

class NoteSearchInputHandler implements InputDialog.IInputHandler {
    final NoteListMenu noteMenu;
    final ChapterListDialog dialog;

    NoteSearchInputHandler(NoteListMenu noteMenu, ChapterListDialog dialog) {
        this.noteMenu = noteMenu;
        this.dialog = dialog;
    }

    @Override
    public void onInput(String input) {
        List filteredList = new ArrayList();
        for (Bookmark note : (List<Bookmark>) noteMenu.notes) {
            if (note.matches(input)) {
                filteredList.add(note);
            }
        }
        if (filteredList.isEmpty()) {
            Fusion.syncTTS("没有搜索到相关" + (noteMenu.isNote ? "笔记" : "标记"));
        } else {
            Fusion.syncTTS("搜索成功！");
            noteMenu.menu.showNoteList(dialog, noteMenu.self,
                    noteMenu.pageReader, noteMenu.isNote, filteredList);
        }
    }
}
