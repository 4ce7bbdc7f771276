/*
 * Sets CrawlChapterListMenu.pageIndex from the typed page number and refreshes the dialog so that
 * loadItems shows that page. Non-numeric text makes Integer.valueOf throw, and no range check is
 * made here.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

class CrawlPageInputHandler implements InputDialog.IInputHandler {
    final CrawlChapterListMenu crawlMenu;
    final ChapterListDialog dialog;

    CrawlPageInputHandler(CrawlChapterListMenu crawlMenu, ChapterListDialog dialog) {
        this.crawlMenu = crawlMenu;
        this.dialog = dialog;
    }

    @Override
    public void onInput(String input) {
        crawlMenu.pageIndex = Integer.valueOf(input);
        dialog.refresh();
        Fusion.syncForceTTS("加载成功");
    }
}
