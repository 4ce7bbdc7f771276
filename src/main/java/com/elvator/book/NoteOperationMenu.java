/*
 * Action page for one bookmark. loadItems offers jump and delete for every bookmark, plus view,
 * view original text, edit, copy and append-copy when it is a note. The CmdItem ids 0 to 6 select
 * the branch in onSpecialItemClick. Actions handled in place then go back one page, while those
 * that open another screen or dialog return early and leave navigation to it or to its result
 * handler.
 */
package com.elvator.book;

import android.content.Intent;

import com.elvator.common.CmdItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.FeedbackUtil;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;

import java.util.List;

class NoteOperationMenu extends ChapterListDialog.ListPage {
    final BookMenu menu;
    final boolean isNote;
    final Bookmark bookmark;
    final BookInSelf self;
    final List notes;

    NoteOperationMenu(BookMenu menu, boolean isNote, Bookmark bookmark,
            BookInSelf self, List notes) {
        this.menu = menu;
        this.isNote = isNote;
        this.bookmark = bookmark;
        this.self = self;
        this.notes = notes;
    }

    @Override
    public String getTitle() {
        return isNote ? "笔记操作界面" : "标记操作界面";
    }

    @Override
    public void onSpecialItemClick(ChapterListDialog dialog, CmdItem cmdItem) {
        switch (cmdItem.cmdStrId) {
        // Jump closes the whole menu dialog after starting the jump.
        case 0:
            menu.reader.jumpToPageAsync(bookmark.getStartPos(), true);
            dialog.dismiss();
            return;
        case 1:
        case 6:
            // 查看笔记或查看原文
            Intent intent = new Intent(menu.reader, ContentDetailView.class);
            intent.putExtra("ContentDetail",
                    cmdItem.cmdStrId == 1 ? bookmark.getNote() : bookmark.getText());
            menu.reader.startActivity(intent);
            return; // 没有执行dialog.onBackPressed()
        case 2:
            // 编辑
            InputDialog.openInput(menu.reader, "请输入笔记", null, bookmark.getNote(),
                    1, InputDialog.DefaultValidator,
                    new NoteEditInputHandler(this, dialog));
            return;
        case 3:
            // 复制
            FeedbackUtil.copyToClipboard(bookmark.getNote(), menu.reader);
            Fusion.syncForceTTS("已复制");
            break;
        case 4:
            // 追加复制
            FeedbackUtil.appendToClipboard(bookmark.getNote(), menu.reader);
            Fusion.syncForceTTS("已追加复制");
            break;
        case 5:
            // 删除
            ConfirmDialog.open(menu.reader, "确定要删除" + (isNote ? "笔记" : "标记"),
                    new NoteDeleteResultHandler(this, dialog));
            return; // 没有执行dialog.onBackPressed()
        }
        // Reached by copy, append-copy and any id not matched above.
        dialog.onBackPressed();
    }

    @Override
    public void loadItems(List<ListItem> listItems) {
        listItems.add(new CmdItem(0, "跳转"));
        if (isNote) {
            listItems.add(new CmdItem(1, "查看笔记"));
            listItems.add(new CmdItem(6, "查看原文"));
            listItems.add(new CmdItem(2, "编辑"));
            listItems.add(new CmdItem(3, "复制"));
            listItems.add(new CmdItem(4, "追加复制"));
        }
        // Besides jump, delete is the only action offered for signs.
        listItems.add(new CmdItem(5, "删除"));
    }
}
