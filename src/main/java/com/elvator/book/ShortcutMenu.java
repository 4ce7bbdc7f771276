/*
 * Lists the shortcut actions available for a TextSelection in a chapter list dialog and carries
 * out the one chosen. loadItems tags each item with its action's ordinal, onSpecialItemClick maps
 * that id back to the action, and perform runs it. The copy and mark actions speak a confirmation
 * and return the reader to its page through refreshReader, and the dialog is dismissed afterwards.
 */
package com.elvator.book;

import com.elvator.book.interfaces.BookReader;
import com.elvator.common.CmdItem;
import com.elvator.common.FeedbackUtil;
import com.elvator.common.ListItem;
import com.elvator.common.TipManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.util.List;

/**
 * Menu of ShortcutAction entries for a selection. The encoding field is passed to the byte-length
 * methods.
 */
class ShortcutMenu extends ChapterListDialog.ListPage {
    final TextSelection selection;
    final BookReader bookReader;
    final String encoding;

    ShortcutMenu(TextSelection selection, BookReader bookReader, String encoding) {
        this.selection = selection;
        this.bookReader = bookReader;
        this.encoding = encoding;
    }

    @Override
    public String getTitle() {
        return "快捷操作菜单";
    }

    @Override
    public void loadItems(List<ListItem> listToLoad) {
        // i counts every enum value, including the ones skipped as unavailable, so each item's id
        // equals its action's ordinal; with allowNotes false, AddNote (3) and AddSign (4) are left
        // out, yet Deselect still gets id 5.
        int i = 0;
        for (TextSelection.ShortcutAction m : TextSelection.ShortcutAction.values()) {
            if (m.isAvailable(selection.allowNotes)) {
                listToLoad.add(new CmdItem(i, m.label));
            }
            i += 1;
        }
    }

    @Override
    public void onSpecialItemClick(ChapterListDialog dialog, CmdItem item) {
        // When the speak service is enabled for this reader, a notice is spoken and no action
        // runs, and the dialog is not dismissed in that case.
        if (BookSpeaker.isSpeakServiceEnabled(selection.reader)) {
            TipManager.getInstance().speak("该功能公益版用户暂不支持，如需使用此功能，请直接拨打4000000000购买正式版。");
            return;
        }
        perform(dialog, TextSelection.ShortcutAction.values()[item.cmdStrId]);
    }

    // 公益版检查之后的动作
    void perform(ChapterListDialog dialog, TextSelection.ShortcutAction m) {
        String msg;
        switch (m) {
            case Copy:
                FeedbackUtil.copyToClipboard(selection.getSelectedText(), selection.reader);
                msg = "已复制";
                Fusion.syncTTS(msg);
                selection.refreshReader();
                break;
            case AppendCopy:
                FeedbackUtil.appendToClipboard(selection.getSelectedText(), selection.reader);
                msg = "已追加复制";
                Fusion.syncTTS(msg);
                selection.refreshReader();

                break;
            case RpeatReading:
                selection.reader.speakSelection();
                break;
            case AddSign: {
                // The cast requires bookReader to be a BookInSelf; AddSign and AddNote are only
                // listed when selection.allowNotes is true. The mark is stored as a book note with
                // null text.
                BookInSelf inner = (BookInSelf) bookReader;

                inner.addBookNote(selection.reader, selection.getStartByteOffset(encoding),
                        selection.getByteLength(encoding), null);
                msg = "添加成功";
                Fusion.syncTTS(msg);
                selection.refreshReader();
                break;
            }
            case AddNote: {
                final BookInSelf inner = (BookInSelf) bookReader;
                // This only opens the input; NoteInputHandler saves the note later, while the menu
                // dialog is dismissed right after this switch.
                InputDialog
                        .openInput(selection.reader, "请输入笔记", null, null,
                                1, InputDialog.DefaultValidator,
                                new NoteInputHandler(this, inner));
                break;
            }
            case Deselect: {
                selection.refreshReader();
                break;
            }
        }
        dialog.dismiss();
    }

}
