/*
 * Saves text entered in the note dialog as a book note covering the menu's selection, measured in
 * bytes of the menu's encoding, then speaks a confirmation and restores the reader's page.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

class NoteInputHandler implements InputDialog.IInputHandler {
    final ShortcutMenu menu;

    final BookInSelf self;

    NoteInputHandler(ShortcutMenu menu, BookInSelf self) {
        this.menu = menu;
        this.self = self;
    }

    @Override
    public void onInput(String result) {
        self.addBookNote(menu.selection.reader,
                menu.selection.getStartByteOffset(menu.encoding), menu.selection.getByteLength(menu.encoding), result);
        String msg = "添加成功";
        Fusion.syncTTS(msg);
        menu.selection.refreshReader();
    }


}
