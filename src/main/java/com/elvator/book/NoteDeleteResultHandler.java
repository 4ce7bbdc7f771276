/*
 * Handles the delete confirmation for a note or sign. On yes, it removes the bookmark from the
 * in-memory notes list shared with the list page and from storage through BookInSelf, speaks a
 * confirmation and calls onBackPressed on the menu dialog. On no, nothing changes.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;

class NoteDeleteResultHandler implements FullScreenDialog.onResultListener {
    final NoteOperationMenu noteMenu;
    final ChapterListDialog dialog;

    NoteDeleteResultHandler(NoteOperationMenu noteMenu, ChapterListDialog dialog) {
        this.noteMenu = noteMenu;
        this.dialog = dialog;
    }

    @Override
    public void onResult(boolean delete) {
        if (delete) {
            noteMenu.notes.remove(noteMenu.bookmark);
            noteMenu.self.removeBookNote(noteMenu.menu.reader, noteMenu.bookmark);
            Fusion.syncForceTTS("删除成功");
            dialog.onBackPressed();
        }
    }
}
