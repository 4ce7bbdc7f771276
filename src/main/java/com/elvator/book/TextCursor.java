/*
 * Tracks a selection over a list of text lines, using a start and an end position, each given as
 * line and column, plus the byte offset where the first line begins. getSelectedText returns the
 * text from start up to, but not including, end. findNextUnit moves the selection by a character,
 * sentence or paragraph through searchForward and searchBackward, which build on the single-step
 * helpers. The public move methods shift one edge by a line or a character, choosing that edge by
 * comparing against a reference offset and position, and then speak the result. getByteOffset and
 * seekByteOffset convert between character positions and byte offsets in a given encoding.
 */
package com.elvator.book;

import android.text.TextUtils;

import com.elvator.common.TipManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCursor {

    private int baseOffset;
    private final List<String> lines = new ArrayList<>();
    private int startLine;
    private int startCol;
    private int endLine;
    private int endCol;
    /**
     * The constructor and reset keep this equal to the line count, and the step helpers check
     * their bounds against it.
     */
    private int lineCount;

    /**
     * Starts with no lines; reset must supply text before any line-based method is used.
     */
    public TextCursor() {
    }

    public TextCursor(int baseOffset, int startLine, int startCol, int endLine, int endCol, List<String> byteData) {
        this.baseOffset = baseOffset;
        this.startLine = startLine;
        this.startCol = startCol;
        this.endLine = endLine;
        this.endCol = endCol;
        // The strings are copied into this cursor's own list, so a copy made by copyOf and its
        // source can be reset independently.
        lines.addAll(byteData);
        lineCount = byteData.size();
    }

    public static TextCursor copyOf(TextCursor textCursor) {
        return new TextCursor(textCursor.baseOffset, textCursor.startLine, textCursor.startCol,
                textCursor.endLine, textCursor.endCol, textCursor.lines);
    }


    /**
     * Collapses end onto the old start, then moves start back to just after the nearest separator
     * that leaves a non-blank selection. Example: line "ab。cd。ef" with start at column 6; the scan
     * first hits the 。 at index 5, giving an empty selection, then the 。 at index 2, so start
     * becomes 3 and the selection is "cd。". If no separator qualifies, start goes to (0,0) and
     * false is returned.
     */
    private boolean searchBackward(String regex) {
        endLine = startLine;
        endCol = startCol;

        if (startCol == 0) {
            if (!retreatEndChar()) {
                return false;
            }
        }

        if (isStartAt(0, 0)) {
            return false;
        }

        if (TextUtils.isEmpty(regex)) {
            // With no separator, the step is one character: start moves to the character before
            // it.
            return retreatStartChar();
        }

        for (int i = startLine; i >= 0; i--) {
            String line = lines.get(i);
            if (i == startLine) {
                if (startCol > 0) {
                    line = line.substring(0, startCol);
                } else {
                    // A start line at column 0 has no text before start, so the scan begins on the
                    // line above.
                    continue;
                }
            }

            for (int j = line.length() - 1; j >= 0; j--) {
                // Each character is tested on its own, so only single-character alternatives of
                // the separator can match.
                boolean matches = Pattern.matches(regex, line.substring(j, j + 1));
                if (matches) {
                    startLine = i;
                    startCol = j + 1;
                    // A separator that ends its line puts the start at column 0 of the next line.
                    if (startCol == getLineLength(i) && i + 1 < lineCount) {
                        startLine = i + 1;
                        startCol = 0;
                    }
                    if (!TextUtils.isEmpty(getSelectedText().trim())) {
                        return true;
                    }
                }
            }
        }
        startLine = 0;
        startCol = 0;
        return false;
    }

    /**
     * Collapses start onto the old end, then extends end to just past the next separator match
     * that leaves a non-blank selection. Example: line "ab。cd。ef" with end at column 3; the search
     * in "cd。ef" matches 。 ending at 3, so endCol becomes 3 + 3 = 6 and the selection is "cd。". If
     * no match qualifies, end goes to the last column of the last line and false is returned.
     */
    private boolean searchForward(String regex) {
        startLine = endLine;
        startCol = endCol;

        // When end sits at its line's end, start moves to column 0 of the next line; this fails on
        // the last line.
        if (getLineLength(startLine) == endCol) {
            if (!advanceStartChar()) {
                return false;
            }
        }

        if (isEndAt(lineCount - 1, getLineLength(lineCount - 1))) {
            return false;
        }

        if (TextUtils.isEmpty(regex)) {
            // With no separator, end advances one character, so the selection grows by one
            // character.
            return advanceEndChar();
        }


        Pattern pattern = Pattern.compile(regex);
        for (int i = endLine; i < lineCount; i++) {
            String str = lines.get(i);
            int start = 0;
            if (i == endLine) {
                if (endCol < str.length()) {
                    start = endCol;
                    str = str.substring(endCol);
                } else {
                    // End already sits at this line's end, so the search begins at the start of
                    // the next line.
                    continue;
                }
            }

            Matcher matcher = pattern.matcher(str);
            while (matcher.find()) {
                endLine = i;
                // matcher.end() counts from the cut substring, so start is added back to get a
                // column in the full line.
                endCol = start + matcher.end();
                if (!TextUtils.isEmpty(getSelectedText().trim())) {
                    return true;
                }
            }
        }

        endLine = lineCount - 1;
        endCol = getLineLength(endLine);
        return false;
    }

    /**
     * Returns the whole line the end sits on, not just the selected part; the line moves speak it.
     */
    public String getEndText() {
        return lines.get(endLine);
    }

    public String getStartText() {
        return lines.get(startLine);
    }

    /**
     * Restores start-before-end after a move has pushed one edge past the other, and also swaps
     * when the two are equal. The return value tells the move methods which edge now holds the
     * moved position.
     */
    private boolean swapStartEnd() {
        if(startLine > endLine || (startLine == endLine && startCol >= endCol)) {
            int tmpLine = startLine;
            int tmpCol = startCol;
            startLine = endLine;
            startCol = endCol;
            endLine = tmpLine;
            endCol = tmpCol;
            return true;
        }
        return false;
    }

    /**
     * End is exclusive, so at a line's end it jumps to column 1 of the next line, selecting that
     * line's first character.
     */
    private boolean advanceEndChar() {
        boolean result = false;
        if (endCol < getLineLength(endLine)) {
            endCol++;
            result = true;
        } else if (nextEndLine()) {
            endCol = 1;
            result = true;
        }
        return result;
    }

    private boolean retreatEndChar() {
        boolean result = false;
        if (endCol > 1) {
            endCol--;
            result = true;
        } else if (prevEndLine()) {
            endCol = getLineLength(endLine);
            result = true;
        }
        return result;
    }

    /**
     * Keeps the column if the next line is long enough, otherwise clamps it to that line's length;
     * for example, column 10 onto a 4-character line gives 4. Returns false on the last line.
     */
    private boolean nextEndLine() {
        boolean result = false;
        if (endLine < lineCount - 1) {
            endLine++;
            endCol = Math.min(endCol, getLineLength(endLine));
            result = true;
        }
        return result;
    }

    private boolean prevEndLine() {
        boolean result = false;
        if (endLine > 0) {
            endLine--;
            endCol = Math.min(endCol, getLineLength(endLine));
            result = true;
        }
        return result;
    }



    /**
     * Start stays on a real character: it advances only as far as length - 1, then wraps to column
     * 0 of the next line.
     */
    private boolean advanceStartChar() {
        boolean result = false;
        if (startCol < getLineLength(startLine) - 1) {
            startCol++;
            result = true;
        } else if (nextStartLine()) {
            startCol = 0;
            result = true;
        }
        return result;
    }

    /**
     * From column c > 0, start moves to c - 1. From column 0, it moves to length - 1 of the
     * previous line.
     */
    private boolean retreatStartChar() {
        boolean result = false;
        int lineLength;
        if (startCol > 0) {
            lineLength = startCol;
            result = true;
        } else if (prevStartLine()) {
            lineLength = getLineLength(startLine);
            result = true;
        } else {
            return false;
        }
        startCol = lineLength - 1;
        return result;
    }

    /**
     * Clamps the column to the new line's last index, length - 1.
     */
    private boolean nextStartLine() {
        boolean result = false;
        if (startLine < lineCount - 1) {
            startLine++;
            startCol = Math.min(startCol, getLineLength(startLine) - 1);
            result = true;
        }
        return result;
    }

    private boolean prevStartLine() {
        boolean result = false;
        if (startLine > 0) {
            startLine--;
            startCol = Math.min(startCol, getLineLength(startLine) - 1);
            result = true;
        }
        return result;
    }

    /**
     * Returns -1 for an index outside 0..lineCount-1 instead of throwing.
     */
    public int getLineLength(int line) {
        if (line < 0 || line >= lineCount) {
            return -1;
        }
        return lines.get(line).length();
    }

    /**
     * Joins whole earlier lines and the first startCol characters of the start line, with nothing
     * between them, and adds their encoded length to baseOffset. Example: lines "ab" and "cd" with
     * start (1,1) give "abc", 3 bytes in UTF-8, so the result is baseOffset + 3. If the encoding
     * is not supported, len stays 0 and baseOffset alone is returned.
     */
    public int getByteOffset(String encode) {
        if (startLine == 0 && startCol == 0) {
            return baseOffset;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= startLine; i++) {
            String str = lines.get(i);
            if (i == startLine) {
                str = str.substring(0, startCol);
            }
            builder.append(str);
        }

        int len = 0;
        try {
            len = builder.toString().getBytes(encode).length;
        } catch (Exception e) {

        }
        return baseOffset + len;
    }

    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    /**
     * The character just before end, which is the last selected one; null when end is at column 0
     * or out of range.
     */
    public Character getPrevChar() {
        try {
            return lines.get(endLine).charAt(endCol - 1);
        }catch (Exception e) {

        }
        return null;
    }

    public void seekByteOffset(int i, String encode) {
        if ( i <= 0) {
            return;
        }

        try {
            int len = 0;
            int j;
            int k;
            for (j = 0; j < lines.size(); j = k) {
                String str = lines.get(j);
                byte[] bs = str.getBytes(encode);
                k = j;
                len += bs.length;
                if (len >= i) {
                    endLine = j;
                    // k now holds the number of bytes in this line that lie past the target
                    // offset.
                    k = len - i;
                    endCol = str.length() - new String(bs, bs.length - k, k, encode).length();
                    return;
                }

                k = j + 1;
            }

        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the text and base offset and puts both ends at (0,0), which is an empty selection.
     */
    public void reset(int baseOffset, List<String> stringList) {
        this.baseOffset = baseOffset;
        this.startLine = 0;
        this.startCol = 0;
        this.endLine = 0;
        this.endCol = 0;
        lines.clear();
        lines.addAll(stringList);
        this.lineCount = stringList.size();
    }

    public boolean isEndAt(int lineIndex, int charIndex) {
        return endLine == lineIndex && charIndex == endCol;
    }

    /**
     * Joins the text from startCol on the first line, whole middle lines, and up to endCol on the
     * last line, with no separators. Example: lines "abc", "de", "fgh" with start (0,1) and end
     * (2,2) give "bcdefg". The result is empty when start is at or after end on one line, or when
     * startLine is greater than endLine.
     */
    public String getSelectedText() {
        StringBuilder builder = new StringBuilder();
        for (int i = startLine; i <= endLine; i++) {
            String str = lines.get(i);
            if (i == startLine) {
                if (startLine == endLine) {
                    if (startCol < endCol) {
                        str = str.substring(startCol, endCol);
                    } else {
                        continue;
                    }
                } else if (startCol < str.length()) {
                    str = str.substring(startCol);
                } else {
                    continue;
                }
            } else if (i == endLine) {
                if (endCol > 0) {
                    str = str.substring(0, endCol);
                } else {
                    continue;
                }
            }

            builder.append(str);
        }

        return builder.toString();
    }

    public int getLineCount() {
        return lineCount;
    }

    /**
     * (bookOffset, row, col) is the anchor position. Within the same chunk, end moves up a line
     * when start sits on the anchor, otherwise start does. If end crosses above start, the edges
     * swap and the moved position is spoken from start. For a chunk after the anchor's chunk, end
     * moves; for an earlier chunk, start moves. The spoken text is the whole line of the moved
     * edge.
     */
    public boolean moveEndBack(int bookOffset, int row, int col) {
        boolean speakEnd = true;
        boolean opResult;
        if (baseOffset == bookOffset) {
            if (isStartAt(row, col)) {
                opResult = prevEndLine();
                if (opResult) {
                    speakEnd = !swapStartEnd();
                }
            } else {
                speakEnd = false;
                opResult = prevStartLine();
            }
        } else if (baseOffset > bookOffset) {
            opResult = prevEndLine();
        } else{
            speakEnd = false;
            opResult = prevStartLine();
        }

        if (opResult) {
            TipManager.getInstance().speak(speakEnd ? getEndText() : getStartText());
        }
        return opResult;
    }

    public List<String> getLines() {
        return lines;
    }

    /**
     * Moves one edge down a line. In the anchor's chunk, start moves when it is away from the
     * anchor, and a swap means the moved position is now end, so end is spoken. When start is on
     * the anchor, end moves. For a chunk before the anchor's chunk start moves; otherwise end
     * moves.
     */
    public boolean moveStartBack(int bookOffset, int row, int col) {
        boolean speakEnd = true;
        boolean opResult;
        if (baseOffset == bookOffset) {
            if (!isStartAt(row, col)) {
                opResult = nextStartLine();
                if (opResult) {
                    speakEnd = swapStartEnd();
                }
            } else {
                opResult = nextEndLine();
            }
        } else if (baseOffset <= bookOffset) {
            speakEnd = false;
            opResult = nextStartLine();
        } else{
            opResult = nextEndLine();
        }

        if (opResult) {
            TipManager.getInstance().speak(speakEnd ? getEndText() : getStartText());
        }
        return opResult;
    }

    public boolean isStartAt(int row, int col) {
        return startLine == row && col == startCol;
    }

    /**
     * Moves one edge back by one character, choosing the edge the same way as moveEndBack. It
     * speaks a single character: the last selected character for end, or the character at start.
     */
    public boolean moveEndForward(int bookOffset, int row, int col) {
        boolean speakEnd = true;
        boolean opResult;
        if (baseOffset == bookOffset) {
            if (isStartAt(row, col)) {
                opResult = retreatEndChar();
                if (opResult) {
                    speakEnd = !swapStartEnd();
                }
            } else {
                speakEnd = false;
                opResult = retreatStartChar();
            }
        } else if (baseOffset > bookOffset) {
            opResult = retreatEndChar();
        } else{
            //开始字符往前
            speakEnd = false;
            opResult = retreatStartChar();
        }

        if (opResult) {
            BookVoiceConfig.speakCharacter(speakEnd ? getPrevChar() : getStartChar());
        }
        return opResult;
    }

    public Character getStartChar() {
        try {
            return lines.get(startLine).charAt(startCol);
        }catch (Exception e) {

        }
        return null;
    }

    /**
     * Moves one edge forward by one character, choosing the edge the same way as moveStartBack. It
     * speaks the last selected character when end holds the moved position, otherwise the
     * character at start.
     */
    public boolean moveStartForward(int bookOffset, int row, int col) {
        boolean speakEnd = true;
        boolean opResult;
        if (baseOffset == bookOffset) {
            if (!isStartAt(row, col)) {
                opResult = advanceStartChar();
                if (opResult) {
                    speakEnd = swapStartEnd();
                }
            } else {
                opResult = advanceEndChar();
            }
        } else if (baseOffset <= bookOffset) {
            speakEnd = false;
            opResult = advanceStartChar();
        } else{
            opResult = advanceEndChar();
        }

        if (opResult) {
            BookVoiceConfig.speakCharacter(speakEnd ? getPrevChar() : getStartChar());
        }
        return opResult;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getBaseOffset() {
        return baseOffset;
    }

    public int getEndCol() {
        return endCol;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getStartCol() {
        return startCol;
    }

    /**
     * Unknown units leave sep null, as Char does, so they also step by one character.
     */
    public boolean findNextUnit(BookTraversal.ReadUnit readUnit, boolean forward) {
        String sep = null;
        switch (readUnit) {
            case Char:
                // Only a selection of two or more characters is collapsed; a single character or
                // an empty selection falls through to the one-character step below.
                if (this.getSelectedText().length() > 1) {
                    //自动缩减为一个字符
                    this.setEndLine(this.getStartLine());
                    this.setEndCol(this.getStartCol() + 1);
                    return true;
                } else {
                    break;
                }
            case Sentence:
                sep = "(\n|\r|\r\n|!|;|\\?|。|！|？|；|,|，|、|:|：)";
                break;
            case Paragraph:
                // Only the single characters \n and \r can match here, because searchBackward
                // tests one character at a time.
                sep = "(\n|\r|\r\n)";
                break;
            default:
                break;
        }

        if (forward) {
            return searchForward(sep);
        } else {
            return searchBackward(sep);
        }
    }
}
