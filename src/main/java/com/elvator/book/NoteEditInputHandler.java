/*
 * Saves edited note text. The bookmark is updated in memory so the open pages show the new text,
 * persisted through updateBookNote and confirmed aloud, and then onBackPressed is called on the
 * menu dialog.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

class NoteEditInputHandler implements InputDialog.IInputHandler {
    final NoteOperationMenu noteMenu;
    final ChapterListDialog dialog;

    NoteEditInputHandler(NoteOperationMenu noteMenu, ChapterListDialog dialog) {
        this.noteMenu = noteMenu;
        this.dialog = dialog;
    }

    @Override
    public void onInput(String input) {
        noteMenu.bookmark.setNote(input);
        noteMenu.self.updateBookNote(noteMenu.menu.reader, noteMenu.bookmark, input);
        Fusion.syncForceTTS("编辑成功");
        dialog.onBackPressed();
    }
}
