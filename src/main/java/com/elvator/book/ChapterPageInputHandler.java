/*
 * Applies a typed page number to a ChapterListMenu and reloads its items. Integer.valueOf throws
 * NumberFormatException on non-numeric text, and no range check is made here: a pageIndex of 5
 * with pageCount 3 lists only the jump command.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

class ChapterPageInputHandler implements InputDialog.IInputHandler {
    final ChapterListMenu chapterMenu;
    final ChapterListDialog dialog;

    ChapterPageInputHandler(ChapterListMenu chapterMenu, ChapterListDialog dialog) {
        this.chapterMenu = chapterMenu;
        this.dialog = dialog;
    }

    @Override
    public void onInput(String input) {
        chapterMenu.pageIndex = Integer.valueOf(input);
        dialog.refresh();
        Fusion.syncForceTTS("加载成功");
    }
}
