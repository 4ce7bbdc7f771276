/*
 * Tracks a text selection that can span several reader pages, anchored at the cursor position
 * given to the constructor. turnPage moves one edge of the selection and flips the reader's page
 * when that edge leaves the current page. It keeps selectedPages in the order the pages were
 * added, and refreshReader later flips back to the first entry. getSelectedText, getByteLength and
 * getStartByteOffset read the pages in document order through isAscending. showShortcutMenu hands
 * this selection to ShortcutMenu, whose actions consume those values.
 */
package com.elvator.book;

import android.util.Log;

import com.elvator.book.interfaces.BookReader;
import com.elvator.common.FeedbackUtil;
import com.elvator.common.TipManager;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public class TextSelection {

    /**
     * Gates AddNote and AddSign through ShortcutAction.isAvailable.
     */
    final boolean allowNotes;
    final BookContentRead reader;

    /**
     * Anchor position read from the constructor's cursor. These never change and are passed to
     * every TextCursor move call in turnPage, and startBaseOffset also tells refreshReader which
     * way pages were added.
     */
    private final int startBaseOffset, startLine, startCol;
    private TextCursor currentPage;
    /**
     * Pages touched by the selection in the order they were added; the first entry is the anchor
     * page from the constructor.
     */
    private final List<TextCursor> selectedPages = new LinkedList<TextCursor>();

    public TextSelection(BookContentRead reader, TextCursor cursor, boolean allowNotes) {
        this.reader = reader;
        this.startBaseOffset = cursor.getBaseOffset();
        this.startLine = cursor.getStartLine();
        this.startCol = cursor.getStartCol();
        this.currentPage = TextCursor.copyOf(cursor);
        this.allowNotes = allowNotes;
        this.selectedPages.add(currentPage);
    }

    /**
     * Takes TextCursor.copyOf of the reader's cursor; turnPage calls it right after a successful
     * flip to describe the page now shown.
     */
    private TextCursor getCurrentPage() {
        return TextCursor.copyOf(reader.getCursor());
    }

    /**
     * A linear search by base offset. A hit means the flip landed on a page already in the
     * selection, so turnPage shrinks the selection instead of extending it; the method returns
     * null when no entry matches.
     */
    private TextCursor findSelectedPage(int baseOffset) {
        Log.e("Util_", "[getSelectedPage]------selectedPage:" + selectedPages.size());
        for (TextCursor item : this.selectedPages) {
            if (item.getBaseOffset() == baseOffset) {
                return item;
            }
        }
        return null;
    }

    /**
     * Compares the first and last entries by base offset: entries at 0 then 4000 give true, and
     * 4000 then 0 give false. A single page counts as ascending.
     */
    private boolean isAscending() {
        if (selectedPages.size() > 1) {
            TextCursor first = selectedPages.get(0);
            TextCursor last = selectedPages.get(selectedPages.size() - 1);
            if (first.getBaseOffset() < last.getBaseOffset()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Encodes the whole selected text, so a multi-page selection is measured across all its pages;
     * the result stays -1 if the encoding is not supported.
     */
    public int getByteLength(String encoding) {
        int byteLength = -1;
        String text = getSelectedText();

        try {
            byteLength = text.getBytes(encoding).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return byteLength;
    }

    /**
     * 滚屏字符索引计算方法
     */
    public TextCursor turnPage(boolean startSide, boolean forward) {
        // startSide picks which edge of the selection moves, and forward picks its direction. Each
        // branch first tries to move within currentPage and flips the reader's page only when that
        // returns false. A failed flip just speaks the file-boundary tip and leaves the selection
        // as it was.
        FeedbackUtil.playEffect(FeedbackUtil.EffectType.EFFECT_TYPE_LINE_SWITCH);
        TextCursor selectionPage = null;
        if (startSide) {
            if (forward) {
                if (!currentPage.moveStartBack(startBaseOffset, startLine, startCol)) {
                    if (!reader.flipForward()) {
                        BookContentRead.speakTipOnce("已到文件尾");
                    } else {
                        selectionPage = getCurrentPage();
                        // When the page reached is already selected, the selection is shrinking:
                        // currentPage is dropped from the list and the stored entry becomes
                        // current again.
                        TextCursor text = findSelectedPage(selectionPage.getBaseOffset());
                        if (text != null) {
                            // Keeps the column inside the new page's first line: a startCol of 12
                            // on a first line of 8 characters becomes 7.
                            text.setStartCol(Math.min(this.currentPage.getStartCol(),
                                    selectionPage.getLineLength(0) - 1));
                            TipManager.getInstance().speak(text.getStartText());
                            selectedPages.remove(currentPage);
                            selectionPage = text;
                        } else {
                            // A newly reached page is appended to the list, with its end column
                            // limited to the length of its first line.
                            selectionPage.setEndCol(
                                    Math.min(this.currentPage.getEndCol(), selectionPage.getLineLength(0)));
                            // 离开的页选到页尾
                            currentPage.setEndLine(currentPage.getLineCount() - 1);
                            currentPage.setEndCol(currentPage.getLineLength(currentPage.getLineCount() - 1));
                            TipManager.getInstance().speak(selectionPage.getEndText());
                            selectedPages.add(selectionPage);
                        }
                        currentPage = selectionPage;
                    }
                }
            } else {
                if (!currentPage.moveEndBack(startBaseOffset, startLine, startCol)) {
                    //去前一章
                    if (!reader.flipBackward()) {
                        BookContentRead.speakTipOnce("已到文件首");
                    } else {
                        selectionPage = getCurrentPage();
                        TextCursor text = findSelectedPage(selectionPage.getBaseOffset());
                        if (text != null) {
                            // Clamps the end column to the length of the shown page's last line,
                            // as the forward case does for the first line.
                            text.setEndCol(Math.min(this.currentPage.getEndCol(),
                                    selectionPage.getLineLength(selectionPage.getLineCount() - 1)));
                            TipManager.getInstance().speak(text.getEndText());
                            selectedPages.remove(currentPage);
                            selectionPage = text;
                        } else {//向前推章
                            // The newly reached earlier page is selected on its last line only,
                            // from the clamped column to the end of that line.
                            int col = Math
                                    .min(this.currentPage.getStartCol(), selectionPage.getLineLength(selectionPage.getLineCount() - 1) - 1);
                            selectionPage.setStartLine(selectionPage.getLineCount() - 1);
                            selectionPage.setStartCol(col);
                            selectionPage.setEndLine(selectionPage.getLineCount() - 1);
                            selectionPage.setEndCol(
                                    selectionPage.getLineLength(selectionPage.getLineCount() - 1));
                            // 离开的页选到页首
                            currentPage.setStartLine(0);
                            currentPage.setStartCol(0);
                            TipManager.getInstance().speak(selectionPage.getStartText());
                            selectedPages.add(selectionPage);
                        }
                        currentPage = selectionPage;
                    }
                }
            }
        } else {
            if (forward) {
                if (!currentPage.moveStartForward(startBaseOffset, startLine, startCol)) {
                    if (!reader.flipForward()) {
                        BookContentRead.speakTipOnce("已到文件尾");
                    } else {
                        //去后一页
                        selectionPage = getCurrentPage();
                        TextCursor text = findSelectedPage(selectionPage.getBaseOffset());
                        if (text != null) {
                            // Resolves to column 0 for any first line that has at least one
                            // character.
                            text.setStartCol(Math.min(0, selectionPage.getLineLength(0) - 1));
                            Character prevText = text.getStartChar();
                            BookVoiceConfig.speakCharacter(prevText);
                            selectedPages.remove(currentPage);
                            selectionPage = text;
                        } else {
                            // An end column of 1 covers the page's first character, or 0 if the
                            // first line is empty; the character before that position is then
                            // spoken.
                            selectionPage.setEndCol(Math.min(1, selectionPage.getLineLength(0)));
                            Character prevText = selectionPage.getPrevChar();
                            BookVoiceConfig.speakCharacter(prevText);
                            selectedPages.add(selectionPage);
                        }
                        currentPage = selectionPage;
                    }
                }
            } else {
                if (!currentPage.moveEndForward(startBaseOffset, startLine, startCol)) {
                    //去前一页
                    if (!reader.flipBackward()) {
                        BookContentRead.speakTipOnce("已到文件首");
                    } else {
                        selectionPage = getCurrentPage();
                        TextCursor text = findSelectedPage(selectionPage.getBaseOffset());
                        if (text != null) {
                            text.setEndCol(
                                    selectionPage.getLineLength(selectionPage.getLineCount() - 1));
                            Character prevText = text.getPrevChar();
                            BookVoiceConfig.speakCharacter(prevText);
                            selectedPages.remove(currentPage);
                            selectionPage = text;
                        } else {//向前推章
                            // Selects only the final character of the page's last line: a last
                            // line of 20 characters gives columns 19 to 20.
                            int col = selectionPage.getLineLength(selectionPage.getLineCount() - 1) - 1;
                            selectionPage.setStartLine(selectionPage.getLineCount() - 1);
                            selectionPage.setStartCol(col);
                            selectionPage.setEndLine(selectionPage.getLineCount() - 1);
                            selectionPage.setEndCol(
                                    selectionPage.getLineLength(selectionPage.getLineCount() - 1));
                            Character prevText = selectionPage.getStartChar();
                            BookVoiceConfig.speakCharacter(prevText);
                            selectedPages.add(selectionPage);
                        }
                        currentPage = selectionPage;
                    }
                }
            }
        }
        // Copies the start and end of currentPage into the reader's cursor so the display follows
        // the selection; this also runs when no move or flip happened.
        TextCursor cursor = reader.getCursor();
        cursor.setEndLine(currentPage.getEndLine());
        cursor.setEndCol(currentPage.getEndCol());

        cursor.setStartLine(currentPage.getStartLine());
        cursor.setStartCol(currentPage.getStartCol());

        return this.currentPage;
    }

    public void refreshReader() {
        if (selectedPages.size() == 1) {
            // A single page needs no flipping, so the reader is only reset at the selection's end
            // position.
            reader.resetPageAt(currentPage.getEndLine(), currentPage.getEndCol());
        } else if (selectedPages.size() > 1) {//多选，需要去始选择页面
            TextCursor lastPage = selectedPages.get(selectedPages.size() - 1);
            // A last page before the anchor means pages were added backward, so the reader flips
            // forward; otherwise it flips backward. Either way it resets at the first entry.
            if (lastPage.getBaseOffset() < startBaseOffset) {//选择向前
                lastPage = selectedPages.get(0);
                // Flips once per extra page, size minus one in all: a selection over three pages
                // flips twice to reach the anchor page.
                for (int i = 1; i < selectedPages.size(); i++) {
                    reader.flipForward();
                }
            } else {
                lastPage = selectedPages.get(0);
                for (int i = 1; i < selectedPages.size(); i++) {
                    reader.flipBackward();
                }
            }
            // Resets at the end position of selectedPages.get(0), the anchor page.
            reader.resetPageAt(lastPage.getEndLine(), lastPage.getEndCol());
        }
    }

    public void showShortcutMenu(BookReader bookReader, String encoding) {
        // ShortcutMenu keeps this selection and uses its text, offsets, allowNotes and
        // refreshReader.
        ChapterListDialog.show2(reader, "快捷操作", new ShortcutMenu(this, bookReader, encoding));
    }

    public int getStartByteOffset(String encoding) {
        // Picks the earliest page in document order: with entries added backward as [4000, 0],
        // index 1 is used.
        int index = isAscending() ? 0 : selectedPages.size() - 1;
        return selectedPages.get(index).getByteOffset(encoding);
    }

    public String getSelectedText() {
        StringBuilder text = new StringBuilder();
        // Walks the entries in document order, reversing the list when pages were added backward,
        // so the text reads as it appears in the book.
        if (isAscending()) {
            for (int i = 0; i < selectedPages.size(); i++) {
                text.append(selectedPages.get(i).getSelectedText());
            }
        } else {
            for (int i = selectedPages.size() - 1; i >= 0; i--) {
                text.append(selectedPages.get(i).getSelectedText());
            }
        }
        return text.toString();
    }

    /**
     * Declaration order matters, because ShortcutMenu uses each constant's ordinal as its item id
     * and looks the action up again through values().
     */
    enum ShortcutAction {
        RpeatReading("重复朗读"),
        Copy("复制"),
        AppendCopy("追加复制"),
        AddNote("添加笔记"),
        AddSign("添加标记"),
        Deselect("取消选择");
        final String label;

        ShortcutAction(String label) {
            this.label = label;
        }

        /**
         * 快捷菜单是否可用
         */
        boolean isAvailable(boolean allowNotes) {
            // The note-creating actions depend on allowNotes, and every other action is always
            // offered.
            switch (this) {
                case AddNote:
                case AddSign:
                    return allowNotes;
                default:
                    return true;
            }
        }
    }
}
