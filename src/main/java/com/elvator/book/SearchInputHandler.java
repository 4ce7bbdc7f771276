/*
 * Passes the typed keyword, together with the menu's PageReader, to BookMenu.doSearch, which runs
 * the search in the background.
 */
package com.elvator.book;

import com.elvator.support.app.InputDialog;

class SearchInputHandler implements InputDialog.IInputHandler {
    final MenuHandler menuHandler;

    SearchInputHandler(MenuHandler menuHandler) {
        this.menuHandler = menuHandler;
    }

    @Override
    public void onInput(String input) {
        menuHandler.menu.doSearch(menuHandler.pageReader, input);
    }
}
