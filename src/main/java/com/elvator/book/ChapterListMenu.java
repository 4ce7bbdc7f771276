/*
 * Paged chapter list for a local book, ten ChapterItems per page. pageIndex is 1-based and shared
 * with ChapterPageInputHandler. The load-more command and the page input both change it and
 * refresh the dialog, which calls loadItems again. Picking a chapter jumps the reader to its start
 * position and closes the dialog.
 */
package com.elvator.book;

import com.elvator.book.command.BookCommandItem;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;

import java.util.List;

class ChapterListMenu extends ChapterListDialog.ListPage {
    final BookMenu menu;
    final ChapterListDialog parentDialog;
    final int pageCount;
    final List chapters;
    int pageIndex = 1;

    ChapterListMenu(BookMenu menu, int pageCount, List chapters, ChapterListDialog parentDialog) {
        this.menu = menu;
        this.pageCount = pageCount;
        this.chapters = chapters;
        this.parentDialog = parentDialog;
    }

    private void openPageInput(ChapterListDialog dialog) {
        BookVoiceConfig.showPageJumpInput(
                menu.reader, new ChapterPageInputHandler(this, dialog), pageCount);
    }

    @Override
    public String getTitle() {
        return "章节列表界面";
    }

    @Override
    public void onSpecialItemClick(ChapterListDialog dialog, CmdItem cmdItem) {
        if (cmdItem.cmdStrId == R.string.chapter_jump) {
            openPageInput(dialog);
        } else if (cmdItem.cmdStrId == R.string.loadmore) {
            pageIndex++;
            dialog.refresh();
            Fusion.syncForceTTS("加载成功");
        }
    }

    @Override
    public void onItemClick(ChapterListDialog dialog, ListItem listItem) {
        ChapterItem chapterItem = (ChapterItem) listItem;
        menu.reader.jumpToPageAsync(chapterItem.getStartPos(), true);
        dialog.dismiss();
    }

    @Override
    public void loadItems(List<ListItem> listItems) {
        // Paging applies only above two pages, that is, more than 20 chapters. Page 3 of 25
        // chapters covers indexes 20..29, and the bounds check keeps only 20..24. Two or fewer
        // pages list every chapter at once.
        if (pageCount > 2) {
            String desc = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + pageIndex + "页";
            listItems.add(new CmdItem(R.string.chapter_jump, "章节跳转", desc));
            for (int idx = (pageIndex - 1) * 10; idx < pageIndex * 10; idx++) {
                if (idx < chapters.size()) {
                    listItems.add((ListItem) chapters.get(idx));
                }
            }
        } else {
            listItems.addAll(chapters);
        }
        // Shown while a later page exists and is not already listed.
        if (pageCount > 2 && pageIndex < pageCount) {
            listItems.add(new BookCommandItem(R.string.loadmore, "更多"));
        }
    }

    @Override
    public void onBack() {
        openPageInput(parentDialog);
    }
}
