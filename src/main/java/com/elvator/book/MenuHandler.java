/*
 * Root page of the reading menu. loadItems lists the MenuItem constants that filterByNet allows
 * for the current host, using each constant's ordinal as its CmdItem id, and adds a -1
 * voice-settings item for local books. onSpecialItemClick maps the id back to its constant. It
 * then either performs the action and dismisses the dialog, or hands over to a sub-page, input
 * dialog or async task and leaves the dialog open. pageReader and traversal are shared with the
 * input handlers and the detection task it creates.
 */
package com.elvator.book;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;

import java.util.List;

class MenuHandler extends ChapterListDialog.ListPage {
    final BookMenu menu;
    final BookTraversal traversal;
    final PageReader pageReader;

    MenuHandler(BookMenu menu, BookTraversal traversal, PageReader pageReader) {
        this.menu = menu;
        this.traversal = traversal;
        this.pageReader = pageReader;
    }

    @Override
    public String getTitle() {
        return "阅读菜单";
    }

    @Override
    public void onSpecialItemClick(ChapterListDialog dialog, CmdItem cmdItem) {
        // -1 is the voice-settings item, which is listed only for local books, so the BookInSelf
        // cast inside getBookInSelf holds here.
        if (-1 == cmdItem.cmdStrId) {
            VoiceSettingsActivity.launch(dialog.getContext(), menu.getBookInSelf().bookid);
            dialog.dismiss();
            return;
        }
        // Valid because ids come from the loop index over the same values() array in loadItems.
        BookMenu.MenuItem menuItem = BookMenu.MenuItem.values()[cmdItem.cmdStrId];
        // While the speak service is enabled, every item except AddBookMark and JumpPage only
        // shows a tip and leaves the menu open; this includes Net_AddBookMark.
        if (menuItem != BookMenu.MenuItem.AddBookMark
                && menuItem != BookMenu.MenuItem.JumpPage
                && BookSpeaker.isSpeakServiceEnabled(menu.reader)) {
            TipManager.getInstance().showTip("该功能公益版用户暂不支持，如需使用此功能，请直接拨打4009876543购买正式版。");
            return;
        }
        // Cases that return keep the dialog open for a pushed page or another dialog. Cases that
        // break fall through to the dismiss at the end.
        switch (menuItem) {
            case AddBookMark:
            case Net_AddBookMark:
                menu.reader.addBookmark();
                break;
            case JumpPage:
                menu.reader.promptJump(null);
                break;
            case JumpPos:
                // Accepts integers from 0 to 100 and gives the retry message for anything
                // unparsable; a valid percentage goes to SetPercentInputHandler.
                InputDialog.openInput(menu.reader, "请输入要跳转到的百分比", null, null, 3,
                        new Validator() {

                            @Override
                            public boolean isMultiLine() {
                                return false;
                            }

                            @Override
                            public int getMaxLength() {
                                return -1;
                            }

                            @Override
                            public String isValid(String input) {
                                try {
                                    int percent = Integer.valueOf(input);
                                    if (percent < 0 || percent > 100) {
                                        return "输入不正确，请输入0到100的数字";
                                    }
                                    return null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return "输入有误，请重新输入";
                                }
                            }

                            @Override
                            public String getLimitString() {
                                return "输入范围为0到100";
                            }}, new SetPercentInputHandler(this, dialog));
                break;
            case JumpMode:
                traversal.showModeMenu(dialog);
                return;
            case Find:
                InputDialog.openInput(menu.reader, "请输入关键字", null, null,
                        1, InputDialog.DefaultValidator, new SearchInputHandler(this));
                break;
            case Chapter:
                BookInSelf bookInSelf = menu.getBookInSelf();
                // With no saved chapters, detection runs in the background and appends to this
                // same list before showing it.
                final List<ChapterItem> chapters = bookInSelf.getBookChapters();
                if (!chapters.isEmpty()) {
                    menu.showChapterList(dialog, bookInSelf);
                } else {
                    AsyncTaskDialog.open(menu.reader, null, "智能断章节",
                            new ChapterAutoDetectTask(this, dialog, bookInSelf, chapters));
                }
                return;
            case Note:
                menu.showNoteList(dialog, menu.getBookInSelf(), pageReader, true, null);
                return;
            case Sign:
                menu.showNoteList(dialog, menu.getBookInSelf(), pageReader, false, null);
                return;
            case Net_Chapter:
                // Only a CrawlNovelReader host has a chapter list. Other net hosts hear a spoken
                // notice, and the menu is then dismissed.
                if (menu.host instanceof CrawlNovelReader) {
                    CrawlNovelReader crawler = (CrawlNovelReader) menu.host;
                    menu.showCrawlChapterList(dialog, crawler);
                    return;
                } else {
                    Fusion.syncForceTTS("不支持章节跳转!");
                }
                break;
            case Net_JumpMode:
                traversal.showModeMenu(dialog);
                return;
            case AutoSleep:
                menu.showAutoSleepMenu(dialog);
                return;
        }
        dialog.dismiss();
    }

    @Override
    public void loadItems(List<ListItem> listItems) {
        BookMenu.MenuItem[] items = BookMenu.MenuItem.values();
        boolean isLocalBook = menu.isBookInSelf();
        for (int i = 0; i < items.length; i++) {
            BookMenu.MenuItem menuItem = items[i];
            if (!menuItem.filterByNet(isLocalBook)) {
                continue;
            }
            CmdItem cmdItem;
            if (menuItem == BookMenu.MenuItem.JumpMode) {
                // The browse-mode entry carries the current traversal label as its description.
                cmdItem = new CmdItem(i, menuItem.label, traversal.getLabel());
            } else if (menuItem == BookMenu.MenuItem.AutoSleep) {
                // The stored auto-sleep value indexes this array, which must keep the same order
                // as the one in BookMenu.showAutoSleepMenu; a stored 0 shows no_auto_sleep.
                int autoSleepVal = BookApplication.getInstance().getBookReadAutoSleepValue();
                int[] autoSleepItems = new int[] { 
                            R.string.no_auto_sleep, R.string.auto_sleep_5min,
                            R.string.auto_sleep_10min, R.string.auto_sleep_15min,
                            R.string.auto_sleep_20min, R.string.auto_sleep_30min,
                            R.string.auto_sleep_45min, R.string.auto_sleep_60min,
                            R.string.auto_sleep_90min, R.string.auto_sleep_120min,};
                cmdItem = new CmdItem(i, menuItem.label, menu.reader.getString(autoSleepItems[autoSleepVal]));
            } else {
                cmdItem = new CmdItem(i, menuItem.label);
            }
            listItems.add(cmdItem);
        }
        // Id -1 lies outside the ordinal range, so onSpecialItemClick checks it before using
        // values().
        if (menu.isBookInSelf()) {
            listItems.add(new CmdItem(-1, "语音个性化配置"));
        }
    }
}
