/*
 * Turns a percentage from MenuHandler's 0 to 100 validator into a file position, jumps there and
 * dismisses the menu dialog. A file length of 200000 and an input of 35 give 200000 * 35 / 100 =
 * 70000, cast to int.
 */
package com.elvator.book;

import com.elvator.support.app.InputDialog;

class SetPercentInputHandler implements InputDialog.IInputHandler {
    final MenuHandler menuHandler;
    final ChapterListDialog dialog;

    SetPercentInputHandler(MenuHandler menuHandler, ChapterListDialog dialog) {
        this.menuHandler = menuHandler;
        this.dialog = dialog;
    }

    @Override
    public void onInput(String input) {
        int percent = Integer.valueOf(input);
        int jumpPos = (int) (menuHandler.pageReader.getFileLength() * percent / 100);
        menuHandler.menu.reader.jumpToPageAsync(jumpPos, true);
        dialog.dismiss();
    }
}
