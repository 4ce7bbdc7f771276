/*
 * Pages a plain-text book that is held in a memory-mapped byte buffer, and tracks every position
 * as a byte offset into the file. The constructor derives the text area, linesPerPage and
 * charsPerLine from the view size and font size. layoutLines reads source lines forward from
 * nextPageStart, wraps them into the shared pageLines list and leaves nextPageStart just past the
 * shown text. readLinesBackward walks back from pageStart, and nextPage and previousPage drive
 * both. countTotalPages, findPageStart and getPageNumberAt instead stream the file from disk in
 * 4096-byte chunks, using the same charsPerLine and linesPerPage arithmetic for each charset.
 * setCharset records the utf-16 mark that decode prepends.
 */
package com.elvator.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class PageReader {
    
    /**
     * The mapped book. readLineAt, readLineBefore, readText and setCharset all index it by
     * absolute byte offset.
     */
    private MappedByteBuffer fileBuffer = null;
    /**
     * Byte length of the book. It is the end bound for every forward scan, and nextPageStart
     * reaching it means the end of the book.
     */
    private long fileLength = 0;
    /**
     * Byte offset of the first character shown on the current page. readLinesBackward moves it
     * back and setPageStart or findPageStart set it directly.
     */
    private int pageStart = 0;
    /**
     * Byte offset just past the text laid out on the current page. layoutLines advances it, and
     * nextPage copies it into pageStart before laying out again.
     */
    private int nextPageStart = 0;
    
    /**
     * Every scanner branches on exact string matches: "utf-16", "utf-8", "UTF-8" (a three-byte
     * leading mark is skipped), "gb2312" and "big5" (case-insensitive). Any other name, including
     * this default, is still used by decode and readLineAt. countTotalPages, findPageStart and
     * getPageNumberAt handle no other name.
     */
    private String charset = "GBK";
    /**
     * When this is null, pages are filled with backgroundColor instead of a stretched bitmap.
     */
    private Bitmap background = null;
    /**
     * Reset with the page start and pageLines at the end of every layoutLines call.
     */
    private final TextCursor selection = new TextCursor();
    
    private int fontSize = 24;
    private int textColor = Color.BLACK;
    private int backgroundColor = 0xffff9e85;
    
    /**
     * Text starts marginX pixels from the left. The first baseline sits at marginY + fontSize,
     * because each line's y is advanced before drawing.
     */
    private int marginX, marginY;
    
    private Paint textPaint;

    private Paint highlightPaint;
    
    private Paint pageNumberPaint;
    
    /**
     * The first two bytes of a utf-16 file, filled by setCharset. decode prepends them to lines
     * that do not already begin with them.
     */
    byte[] bom = new byte[2];
    
    private int width, height;
    
    /**
     * Pixel width that breakText may fill on one line, which is the view width minus both side
     * margins.
     */
    private float lineWidth;
    
    private float textAreaHeight;
    
    /**
     * Computed as floor(textAreaHeight / fontSize). For example, height 800, marginY 20 and font
     * 24 give 760 / 24 = 31 lines.
     */
    private int linesPerPage;
    
    /**
     * Upper bound on characters per wrapped line, measured once in the constructor. The byte
     * scanners compare their per-line character counts against it to estimate wraps.
     */
    private int charsPerLine;
    
    /**
     * Set by previousPage when the page is already at the start of the file.
     */
    private boolean atStart;
    
    /**
     * Set by nextPage when nextPageStart has reached fileLength.
     */
    private boolean atEnd;
    
    /**
     * Static, so every PageReader shares one list. The draw methods lock on it, and the
     * constructor clears it.
     */
    private static final List<String> pageLines = Collections.synchronizedList(new ArrayList<String>());
    
    /**
     * Height comes before width in the parameters. The font size and background mode are read from
     * BookApplication only here, so a change to either needs a new reader.
     */
    public PageReader(Context context, int height, int width, MappedByteBuffer buffer, long fileLength) {
        marginX = 15;
        marginY = 20;
        
        // The list is emptied so that the first drawPage call finds no lines and lays out this
        // book from nextPageStart 0.
        pageLines.clear();
        this.width = width;
        this.height = height;
        
        fileBuffer = buffer;
        this.fileLength = fileLength;
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Align.LEFT);
        fontSize = BookApplication.getInstance().getBookFontSize();
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.MONOSPACE);
        
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setTextAlign(Align.LEFT);
        highlightPaint.setTextSize(fontSize);
        highlightPaint.setColor(0xffff0000);
        highlightPaint.setTypeface(Typeface.MONOSPACE);
        
        // Both margins are removed from each dimension. With width 480 and marginX 15, lineWidth
        // is 450.
        lineWidth = this.width - marginX * 2;
        textAreaHeight = this.height - marginY * 2;
        
        // Integer division drops any partial line, so the last baseline stays inside
        // textAreaHeight.
        linesPerPage = (int) (textAreaHeight / fontSize);

        // 用一段样例文字测量每行可容纳的字符数
        String sampleText = "先别急距离判决还有不少时间的会有办法的楚峰沉声道周文苦笑道峰哥你这是骗我呢还是骗自已唐明他家里只是普通的农民那混蛋的老子可是堂堂市长彼此根本就不是一个级别的啊总以为这";
        // breakText counts how many characters of this sample of Chinese characters fit in
        // lineWidth with the monospace paint. layoutLines later uses the smaller of this count and
        // its own breakText result for each line.
        charsPerLine = textPaint.breakText(sampleText, true, lineWidth, null);

        // Modes 0, 1, 4 and 6 use a bitmap. Modes 2, 3 and 5 use a solid colour. Modes 3 and 6
        // also change textColor. Any other value keeps the default colour and no bitmap.
        switch (BookApplication.getInstance().getBackgroundMode()) {
            case 0:
                background = ((BitmapDrawable) context.getResources().getDrawable(
                        R.drawable.read_bg_1)).getBitmap();
                break;
            case 1:
                background = ((BitmapDrawable) context.getResources().getDrawable(
                        R.drawable.read_bg_7)).getBitmap();
                break;
            case 2:
                background = null;
                backgroundColor = 0xffccffcc;
                break;
            case 3:
                background = null;
                backgroundColor = 0xff333333;
                textColor = Color.WHITE;
                break;
            case 4:
                background = ((BitmapDrawable) context.getResources().getDrawable(
                        R.drawable.read_bg_2)).getBitmap();
                break;
            case 5:
                background = null;
                backgroundColor = Color.WHITE;
                break;
            case 6:
                background = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.read_bg_6))
                        .getBitmap();
                textColor = Color.LTGRAY;
                break;
            default:
                break;
        }
        
        // The colour is applied after the switch, so that the mode-specific textColor takes
        // effect.
        textPaint.setColor(textColor);
    }
    
    /**
     * 跳过可能出现的不完整的字符
     */
    private byte[] skipPartialChar(String charset, byte[] buffer) {
        // Called by readLineBefore when a slice reached its 4096-byte cap and so may begin partway
        // into a character. The result is the slice starting at the first byte judged to begin a
        // character.
        int len = buffer.length;
        byte tmpBuffer[] = null;
        
        if (charset.equals("utf-8")) {
            // UTF-8 continuation bytes have the form 10xxxxxx, which isCharStart rejects. The loop
            // skips them up to the next lead byte or ASCII byte.
            int start = 0;
            // 如果是utf-8,用leading bits判断
            while (isCharStart(buffer[start]) == false)
                start++;
            
            tmpBuffer = new byte[buffer.length - start];
            System.arraycopy(buffer, start, tmpBuffer, 0, buffer.length - start);
        } else if (charset.equals("gb2312")) {
            int start = 0;
            // The walk pairs bytes from the end: an ASCII byte steps back 1 and a high-bit byte
            // steps back 2. For example, three high bytes go 2, 0, -2, so byte 0 is an orphan
            // second half and start becomes 1. Four high bytes go 3, 1, -1, so start stays 0.
            if ((buffer[start] & 0x80) != 0) { // 如果是汉字，两个字节
                // 从末尾往前按字符回退，判断开头是不是半个汉字
                for (start = len - 1; start >= 0;) {
                    if ((buffer[start] & 0x80) == 0) { // 字符
                        start--;
                    } else
                        start -= 2; // 汉字高标一位为1
                    if (start < 0)
                        break;
                }
                // Landing on -2 means the walk's last step paired byte 0 with byte -1, so byte 0
                // is half a character.
                if (start == -2) // 最开头的字符是半壁汉字
                    start = 1;
                else
                    start = 0;
            }
            
            tmpBuffer = new byte[buffer.length - start];
            System.arraycopy(buffer, start, tmpBuffer, 0, buffer.length - start);
        } else if (charset.equals("utf-16")) {
            // utf-16 不跳过字节
            return buffer;
        } else if (charset.equals("UTF-8")) {
            // 如果是utf-8,用leading bits判断
            int start;
            // Same leading-bit skip as the lowercase "utf-8" branch.
            for (start = 0; isCharStart(buffer[start]) == false; start++)
                ;
            tmpBuffer = new byte[buffer.length - start];
            System.arraycopy(buffer, start, tmpBuffer, 0, buffer.length - start);
        } else if (charset.equals("big5")) {
            int start = 0;
            int length = len;
            // The loop stops at the first byte of value 128 or less, or just past a byte of value
            // 254 or more. start therefore marks where the copy begins.
            for (start = 0; start < length; start++) {
                int x = ((int) buffer[start]) & 0x000000FF;
                if (x > 128) {
                    if (x >= 64) {
                        if (x >= 254) {
                            start++;
                            break;
                        } else {
                            continue;
                        }
                    }
                } else {
                    break;
                }
            }
            // When the loop runs off the end without stopping, the slice is returned unchanged.
            if (start == length)
                return buffer;
            tmpBuffer = new byte[buffer.length - start];
            System.arraycopy(buffer, start, tmpBuffer, 0, buffer.length - start);
        }
        
        return tmpBuffer;
    }
    
    /**
     * Only computes the page count. filePath is read again from disk rather than through
     * fileBuffer.
     */
    private void loadFile(Context context, String filePath) {
        countTotalPages(filePath);
    }
    
    /**
     * 统计书籍的总页数
     * 
     * @param filePath 书籍文件路径
     */
    private void countTotalPages(String filePath) {
        // Each source line adds ceil(characters / charsPerLine) display lines, and an empty line
        // adds 1. For example, with charsPerLine 20 a 45-character line gives 45 % 20 = 5 > 0, so
        // it adds 45 / 20 + 1 = 3. The total is turned into pages at the end.
        int totalLines = 0;
        byte[] buffer = new byte[4096];
        // 开始拆分文件
        FileInputStream is;
        // If the file cannot be opened, the method returns without touching
        // BookContentRead.totalPages.
        try {
            is = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // In this branch lineBytes counts two-byte characters, not bytes.
        if (charset.equals("utf-16")) {
            // Skips the two-byte mark in the first chunk only. pos is reset to 0 for every later
            // chunk.
            int pos = 2; // 跳过UTF字节指示位
            int lineBytes = 0;
            // 读取第一段，并循环读取新的块
            int bytesRead = 0;
            
            try {
                bytesRead = is.read(buffer);
                int remainedChars = 0;
                while (-1 != bytesRead) {
                    while (pos < bytesRead) {
                        // 读取一个字符
                        byte byte0 = buffer[pos++];
                        byte byte1 = buffer[pos++];
                        
                        // A newline is accepted in either byte order, 0A 00 or 00 0A, because the
                        // file's byte order is not checked here.
                        if ((byte0 == 0x0a && byte1 == 0x00) || (byte0 == 0x00 && byte1 == 0x0a)) {
                            // 空行
                            if (lineBytes == 0) {
                                totalLines++;
                            } else {
                                // 根据每行可容纳的字符数折算行数
                                remainedChars = lineBytes % charsPerLine;
                                if (remainedChars > 0) {
                                    totalLines += lineBytes / charsPerLine + 1;
                                } else {
                                    totalLines += lineBytes / charsPerLine;
                                }
                                lineBytes = 0;
                            }
                        } else
                            // 字符
                            lineBytes++;
                    }
                    // Each utf-16 character is two bytes and a chunk is 4096 bytes, so characters
                    // never straddle chunks here.
                    pos = 0;
                    bytesRead = is.read(buffer);
                }
                // Text after the last newline still counts toward the total.
                remainedChars = lineBytes % charsPerLine;
                if (remainedChars > 0) {
                    totalLines += lineBytes / charsPerLine + 1;
                } else {
                    totalLines += lineBytes / charsPerLine;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (charset.equals("utf-8") || charset.equals("UTF-8")) {
            int pos = 0;
            // Only the uppercase "UTF-8" label skips a three-byte leading mark.
            if (charset.equals("UTF-8"))
                pos = 3; // 跳过UTF字节指示位
            int lineBytes = 0;
            // 读取第一段，并循环读取新的块
            int bytesRead = 0, remainedChars = 0;
            try {
                bytesRead = is.read(buffer);
                while (-1 != bytesRead) {
                    while (pos < bytesRead) {
                        // A CR LF pair counts as one break, and pos++ consumes the LF. A lone LF
                        // also ends a line. An empty line adds exactly one line and continues.
                        byte b = buffer[pos++];
                        // 这行读完了
                        if (b == 0x0d && pos < bytesRead && buffer[pos] == 0x0a) {
                            pos++;
                            if (lineBytes == 0) {
                                totalLines++;
                                continue;
                            }
                            remainedChars = lineBytes % charsPerLine;
                            if (remainedChars > 0) {
                                totalLines += lineBytes / charsPerLine + 1;
                            } else {
                                totalLines += lineBytes / charsPerLine;
                            }
                            lineBytes = 0;
                        } else if (b == 0x0a) {
                            if (lineBytes == 0) {
                                totalLines++;
                                continue;
                            }
                            remainedChars = lineBytes % charsPerLine;
                            if (remainedChars > 0) {
                                totalLines += lineBytes / charsPerLine + 1;
                            } else {
                                totalLines += lineBytes / charsPerLine;
                            }
                            // 继续读
                            lineBytes = 0;
                        } else {
                            // One character is counted per lead byte. pos then skips the
                            // continuation bytes given by the lead pattern: 110xxxxx adds 1,
                            // 1110xxxx adds 2, 11110xxx adds 3, and so on up to 5.
                            lineBytes++;
                            // 还要根据utf-8的leading bits跳字节
                            if ((b & 0x80) != 0) { // 不是单字符
                                if ((b & 0xe0) == 0xc0 || (b & 0xf0) == 0xe0 || (b & 0xf8) == 0xf0
                                        || (b & 0xfc) == 0xf8 || (b & 0xfe) == 0xfc) {
                                    if ((b & 0xe0) == 0xc0) {
                                        pos++;
                                    } else if ((b & 0xf0) == 0xe0) {
                                        pos += 2;
                                    } else if ((b & 0xf8) == 0xf0) {
                                        pos += 3;
                                    } else if ((b & 0xfc) == 0xf8) {
                                        pos += 4;
                                    } else if ((b & 0xfe) == 0xfc) {
                                        pos += 5;
                                    }
                                }
                            }
                        }
                    }
                    // 多字节字符可能跨越块边界
                    if (pos == bytesRead) {
                        pos = 0;
                    } else {
                        // A multibyte skip can push pos past the chunk end, and the excess is
                        // carried into the next chunk. For example, a three-byte lead at index
                        // 4095 leaves pos at 4098, so the next chunk starts at 2.
                        pos -= bytesRead;
                    }
                    bytesRead = is.read(buffer);
                }
                
                // Counts the final line, which has no trailing newline.
                remainedChars = lineBytes % charsPerLine;
                if (remainedChars > 0) {
                    totalLines += lineBytes / charsPerLine + 1;
                } else {
                    totalLines += lineBytes / charsPerLine;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        } else if (charset.equals("gb2312")) {
            // Any byte with the high bit set is taken as the first byte of a two-byte character.
            // An ASCII byte is one character.
            int pos = 0;
            int lineBytes = 0;
            // 读取第一段，并循环读取新的块
            int bytesRead = 0, remainedChars = 0;
            try {
                bytesRead = is.read(buffer);
                
                while (-1 != bytesRead) {
                    while (pos < bytesRead) {
                        byte b = buffer[pos++];
                        // 这行读完了
                        if (b == 0x0d && pos < bytesRead && buffer[pos] == 0x0a) {
                            pos++;
                            if (lineBytes == 0) {
                                totalLines++;
                                continue;
                            }
                            remainedChars = lineBytes % charsPerLine;
                            if (remainedChars > 0) {
                                totalLines += lineBytes / charsPerLine + 1;
                            } else {
                                totalLines += lineBytes / charsPerLine;
                            }
                            lineBytes = 0;
                        } else if (b == 0x0a) {
                            if (lineBytes == 0) {
                                totalLines++;
                                continue;
                            }
                            remainedChars = lineBytes % charsPerLine;
                            if (remainedChars > 0) {
                                totalLines += lineBytes / charsPerLine + 1;
                            } else {
                                totalLines += lineBytes / charsPerLine;
                            }
                            // 继续读
                            lineBytes = 0;
                        } else {
                            // The extra pos++ skips the second byte of the pair, so lineBytes
                            // counts characters.
                            if ((b & 0x80) != 0) { // 不是单字符
                                pos++;
                            }
                            lineBytes++;
                        }
                    }
                    
                    // 汉字可能跨越块边界
                    if (pos == bytesRead) {
                        pos = 0;
                    } else {
                        // A two-byte character can overrun the chunk by only one byte. pos = 1
                        // skips that byte in the next chunk: a lead byte at 4095 leaves pos at
                        // 4097.
                        pos = 1;
                    }
                    bytesRead = is.read(buffer);
                }
                
                remainedChars = lineBytes % charsPerLine;
                if (remainedChars > 0) {
                    totalLines += lineBytes / charsPerLine + 1;
                } else {
                    totalLines += lineBytes / charsPerLine;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        } else if (charset.equalsIgnoreCase("big5")) {
            // Bytes above 128 start a two-byte character. Line breaks and the chunk carry work as
            // in the gb2312 branch.
            int pos = 0;
            int lineBytes = 0;
            // 读取第一段，并循环读取新的块
            int bytesRead = 0, remainedChars = 0;
            try {
                
                bytesRead = is.read(buffer);
                
                while (-1 != bytesRead) {
                    while (pos < bytesRead) {
                        byte b = buffer[pos++];
                        // 这行读完了
                        if (b == 0x0d && pos < bytesRead && buffer[pos] == 0x0a) {
                            pos++;
                            if (lineBytes == 0) {
                                totalLines++;
                                continue;
                            }
                            remainedChars = lineBytes % charsPerLine;
                            if (remainedChars > 0) {
                                totalLines += lineBytes / charsPerLine + 1;
                            } else {
                                totalLines += lineBytes / charsPerLine;
                            }
                            lineBytes = 0;
                        } else if (b == 0x0a) {
                            if (lineBytes == 0) {
                                totalLines++;
                                continue;
                            }
                            remainedChars = lineBytes % charsPerLine;
                            if (remainedChars > 0) {
                                totalLines += lineBytes / charsPerLine + 1;
                            } else {
                                totalLines += lineBytes / charsPerLine;
                            }
                            // 继续读
                            lineBytes = 0;
                        } else {
                            // Masking with 0xFF turns the signed byte into 0 to 255 before the
                            // comparison.
                            int x = ((int) b) & 0x000000FF;
                            if (x > 128) {
                                pos++;
                            }
                            lineBytes++;
                        }
                    }
                    
                    // 双字节字符可能跨越块边界
                    if (pos == bytesRead) {
                        pos = 0;
                    } else {
                        // As in gb2312, at most one byte of a pair spills into the next chunk.
                        pos = 1;
                    }
                    bytesRead = is.read(buffer);
                }
                
                remainedChars = lineBytes % charsPerLine;
                if (remainedChars > 0) {
                    totalLines += lineBytes / charsPerLine + 1;
                } else {
                    totalLines += lineBytes / charsPerLine;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Rounds up. For example, 70 lines at 31 per page give 70 / 31 + 1 = 3 pages.
        BookContentRead.totalPages = totalLines % linesPerPage > 0 ? totalLines / linesPerPage + 1
                : totalLines / linesPerPage;
    }
    
    /**
     * Created once and then cached. A later call with a different string reuses the first size.
     */
    private Paint getPageNumberPaint(String text) {
        if (pageNumberPaint == null) {
            pageNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pageNumberPaint.setTextAlign(Align.LEFT);
            // The text size is the width divided by the string length. For example, width 480 and
            // a 24-character label give size 20.
            pageNumberPaint.setTextSize(width / text.length());
            pageNumberPaint.setColor(textColor);
            pageNumberPaint.setTypeface(Typeface.MONOSPACE);
        }
        return pageNumberPaint;
    }
    
    public int getPageStart() {
        return pageStart;
    }
    
    /**
     * The Context argument is not used and the call forwards unchanged.
     */
    public int getPageNumberAt(final Context context, int position,String bookPath) {
        return getPageNumberAt(position,bookPath);
    }
    
    /**
     * Streams the file from disk, counting display lines as countTotalPages does, until the
     * absolute byte offset reaches position. It returns the 1-based page holding that offset and
     * calls setPageStart with that page's first byte. If the scan ends first, it returns the page
     * reached without calling setPageStart.
     */
    public int getPageNumberAt(int position,String bookPath) {
        int pageStart = 0;
        byte[] buffer = new byte[4096];
        FileInputStream is = null;
        // Any exception, including failure to open the file, is caught below.
        try {
            is = new FileInputStream(bookPath);
            
            if (charset.equals("utf-16")) {
                int lineChars = 0; // 当前行的字符数
                // 已历经字节数
                int passBuffPtr = 0;
                // Counts display lines so far. Each time it reaches a multiple of linesPerPage,
                // the next byte is recorded as the start of a new page.
                int pageStartLine = 0;
                int bytesRead = 0;
                
                while (true) {
                    // 读取一段
                    bytesRead = is.read(buffer);
                    if (bytesRead <= 0)
                        break;
                    
                    int pos = 0;
                    while (pos < bytesRead) {
                        // 转换为字符
                        byte byte0 = buffer[pos++];
                        byte byte1 = buffer[pos++];
                        // In this branch pos starts at 0 in every chunk, so the leading mark is
                        // counted like any other character.
                        if ((byte0 == 0x0a && byte1 == 0x00) || (byte0 == 0x00 && byte1 == 0x0a)) {
                            pageStartLine++;
                            if (pageStartLine % linesPerPage == 0) {
                                pageStart = passBuffPtr + pos;
                            }
                            lineChars = 0;
                        } else {
                            // 字符
                            lineChars++;
                            
                            // A full line counts as a wrapped line. A newline directly after it is
                            // consumed here, so a source line of exactly charsPerLine characters
                            // counts once, not twice.
                            if (lineChars == charsPerLine) {
                                pageStartLine++;
                                
                                if (pageStartLine % linesPerPage == 0) {
                                    pageStart = passBuffPtr + pos;
                                }
                                
                                if (pos + 1 < bytesRead
                                        && ((buffer[pos] == 0x0a && buffer[pos + 1] == 0x00) || (buffer[pos] == 0x00 && buffer[pos + 1] == 0x0a)))
                                    pos += 2; // 跳过紧随的换行符
                                
                                lineChars = 0;
                            }// lineChars == charsPerLine
                        }// byte0,byte1
                        // passBuffPtr + pos - 1 is the absolute offset of the last byte consumed.
                        // For example, 2 chunks read and pos 10 give 8192 + 9.
                        if (passBuffPtr + pos - 1 >= position) {
                            setPageStart(pageStart);
                            // Integer division gives the page index. For example, 70 lines at 31
                            // per page give page 70 / 31 + 1 = 3.
                            return pageStartLine / linesPerPage + 1;
                        }
                    }// pos
                    
                    // Adds this chunk's size, so that passBuffPtr + pos stays an absolute file
                    // offset.
                    passBuffPtr += bytesRead;
                }// while
                // A position past the end of the file yields the last page reached.
                return pageStartLine / linesPerPage + 1;
            } else if (charset.equals("utf-8") || charset.equals("UTF-8")) {
                // In the for-loop branches below, pos rests on the last byte of the current
                // character. Offsets of the following byte are therefore written as pos + 1.
                int pos = 0; // buffer中已经读取的字节个数
                if (charset.equals("UTF-8"))
                    pos = 3; // 跳过UTF字节指示位
                int pageStartLine = 0, lineBytes = 0;

                int bytesRead = 0;
                
                // 已历经字节数
                int passBuffPtr = 0;
                
                while (true) {
                    // 读取一段
                    bytesRead = is.read(buffer);
                    if (bytesRead <= 0)
                        break;
                    
                    for (; pos < bytesRead; pos++) {
                        // The loop header advances pos after each step, so the explicit pos++
                        // after CR moves onto the LF and the header then steps past it.
                        byte b = buffer[pos];
                        // 文本中用来换行的字符
                        if (b == 0x0d && pos + 1 < bytesRead && buffer[pos + 1] == 0x0a) {
                            pos++;
                            pageStartLine++;
                            if (pageStartLine % linesPerPage == 0) {
                                // A page starts at the byte after the newline that completes its
                                // previous page.
                                pageStart = passBuffPtr + pos + 1;
                            }
                            lineBytes = 0;
                        } else if (b == 0x0a) {
                            pageStartLine++;
                            if (pageStartLine % linesPerPage == 0) {
                                pageStart = passBuffPtr + pos + 1;
                            }
                            lineBytes = 0;
                        } else {
                            // 字符
                            lineBytes++;
                            // 还要根据utf-8的leading bits跳字节
                            if ((b & 0x80) != 0) { // 不是单字符
                                // pos skips continuation bytes according to the lead pattern, as
                                // in countTotalPages.
                                if ((b & 0xe0) == 0xc0) {
                                    pos++;
                                } else if ((b & 0xf0) == 0xe0) {
                                    pos += 2;
                                } else if ((b & 0xf8) == 0xf0) {
                                    pos += 3;
                                } else if ((b & 0xfc) == 0xf8) {
                                    pos += 4;
                                } else if ((b & 0xfe) == 0xfc) {
                                    pos += 5;
                                }
                            }
                            // A line break right after a full line belongs to that wrapped line
                            // and is consumed, so it does not start an extra empty line.
                            if (lineBytes == charsPerLine) {
                                if (pos + 2 < bytesRead && buffer[pos + 1] == 0x0d && buffer[pos + 2] == 0x0a)
                                    pos += 2; // 有可能是0d 0a 换行
                                else if (pos + 1 < bytesRead && buffer[pos + 1] == 0x0a)
                                    pos++; // 有可能是0a 换行
                                pageStartLine++;
                                if (pageStartLine % linesPerPage == 0) {
                                    pageStart = passBuffPtr + pos + 1;
                                }
                                lineBytes = 0;
                            }// lineBytes == charsPerLine
                        }
                        // The test comes after each character, so position may fall anywhere
                        // inside the character just read.
                        if (passBuffPtr + pos >= position) {
                            setPageStart(pageStart);
                            return pageStartLine / linesPerPage + 1;
                        }
                    }// pos
                    // Carries a multibyte overrun into the next chunk, as in countTotalPages.
                    if (pos == bytesRead) {
                        pos = 0;
                    } else
                        pos -= bytesRead;
                    
                    passBuffPtr += bytesRead;
                }// while
                return pageStartLine / linesPerPage + 1;
            }// utf-8
            else if (charset.equals("gb2312")) {
                // Same walk as the utf-8 branch, with a high-bit byte taken as a two-byte
                // character.
                int pos = 0; // buffer中已经读取的字节个数
                int pageStartLine = 0, lineBytes = 0;
                int bytesRead = 0;
                
                // 已历经字节数
                int passBuffPtr = 0;
                
                while (true) {
                    // 读取一段
                    bytesRead = is.read(buffer);
                    if (bytesRead <= 0)
                        break;
                    
                    for (; pos < bytesRead; pos++) {
                        byte b = buffer[pos];
                        // 文本中用来换行的字符
                        if (b == 0x0d && pos + 1 < bytesRead && buffer[pos + 1] == 0x0a) {
                            pos++;
                            pageStartLine++;
                            if (pageStartLine % linesPerPage == 0) {
                                pageStart = passBuffPtr + pos + 1;
                            }
                            lineBytes = 0;
                        } else if (b == 0x0a) {
                            pageStartLine++;
                            if (pageStartLine % linesPerPage == 0) {
                                pageStart = passBuffPtr + pos + 1;
                            }
                            lineBytes = 0;
                        } else {
                            // The second byte of the pair is skipped so that the character counts
                            // once.
                            if ((b & 0x80) != 0) { // 也需要跳字节
                                pos++;
                            }
                            lineBytes++;
                            if (lineBytes == charsPerLine) {
                                if (pos + 2 < bytesRead && buffer[pos + 1] == 0x0d && buffer[pos + 2] == 0x0a)
                                    pos += 2; // 有可能是0d 0a 换行
                                else if (pos + 1 < bytesRead && buffer[pos + 1] == 0x0a)
                                    pos++; // 有可能是0a 换行
                                pageStartLine++;
                                if (pageStartLine % linesPerPage == 0) {
                                    pageStart = passBuffPtr + pos + 1;
                                }
                                lineBytes = 0;
                            }// lineBytes == charsPerLine
                        }
                        if (passBuffPtr + pos >= position) {
                            setPageStart(pageStart);
                            return pageStartLine / linesPerPage + 1;
                        }
                    }// pos
                    // At most one byte of a pair spills over, hence pos = 1.
                    if (pos == bytesRead) {
                        pos = 0;
                    } else
                        pos = 1;
                    
                    passBuffPtr += bytesRead;
                }// while
                return pageStartLine / linesPerPage + 1;
            }// gb2312
            else if (charset.equalsIgnoreCase("big5")) {
                // chars plays the role of lineBytes in the other branches.
                int pos = 0; // buffer中已经读取的字节个数
                int bytesRead = 0;
                
                // 已历经字节数
                int passBuffPtr = 0;
                int pageStartLine = 0, chars = 0;
                
                while (true) {
                    // 读取一段
                    bytesRead = is.read(buffer);
                    if (bytesRead <= 0)
                        break;
                    for (; pos < bytesRead; pos++) {
                        // 转换为big5字符
                        byte b = buffer[pos];
                        // 文本中用来换行的字符
                        if (b == 0x0d && pos + 1 < bytesRead && buffer[pos + 1] == 0x0a) {
                            pos++;
                            pageStartLine++;
                            if (pageStartLine % linesPerPage == 0) {
                                pageStart = passBuffPtr + pos + 1;
                            }
                            chars = 0;
                            
                        } else if (b == 0x0a) {
                            pageStartLine++;
                            if (pageStartLine % linesPerPage == 0) {
                                pageStart = passBuffPtr + pos + 1;
                            }
                            
                            chars = 0;
                        } else {
                            // The unsigned value above 128 marks the first byte of a two-byte
                            // character.
                            int x = ((int) b) & 0x000000FF;
                            if (x > 128) {
                                pos++;
                            }
                            chars++;
                            
                            // Full-line wrap and a trailing newline are handled as in the other
                            // branches.
                            if (chars == charsPerLine) {
                                
                                if (pos + 2 < bytesRead && buffer[pos + 1] == 0x0d && buffer[pos + 2] == 0x0a)
                                    pos += 2; // 有可能是0d 0a 换行
                                else if (pos + 1 < bytesRead && buffer[pos + 1] == 0x0a)
                                    pos++; // 有可能是0a 换行
                                pageStartLine++;
                                if (pageStartLine % linesPerPage == 0) {
                                    pageStart = passBuffPtr + pos + 1;
                                }
                                chars = 0;
                            }
                        }
                        
                        if (passBuffPtr + pos >= position) {
                            setPageStart(pageStart);
                            return pageStartLine / linesPerPage + 1;
                        }
                    }// pos
                    if (pos == bytesRead) {
                        pos = 0;
                    } else
                        pos = 1;
                    
                    passBuffPtr += bytesRead;
                }// while
                return pageStartLine / linesPerPage + 1;
            }// big5
        } catch (Exception e1) {
            // Any failure resets the reader to the start of the file and reports page 1.
            setPageStart(0);
            return 1;// 出现异常则回到头部
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only for a charset with no branch above. pageStart is left unchanged.
        return 1;
    }
    
    /**
     * Builds a short excerpt from whole source lines starting at byte pos, stopping once 50
     * characters have been gathered. The result is truncated to exactly 50 characters. Line breaks
     * in the decoded text are kept.
     */
    public String readPageText(int pos) {
        StringBuilder sb = new StringBuilder();
        while (pos < fileLength - 1) {
            byte[] linebytes = readLineAt(pos);
            pos += linebytes.length;
            sb.append(decode(linebytes, charset));
            // The check runs after each appended line, so one long line can overshoot 50 before
            // the cut below.
            if (sb.length() >= 50)
                break;
        }
        if (sb.length() > 50)
            return sb.toString().substring(0, 50);
        return sb.toString();
    }
    
    /**
     * Decodes exactly length bytes at offset without looking for character boundaries.
     */
    public String readText(int offset, int length) {
        byte[] bytes = new byte[length];
        // This moves the mapped buffer's position. The other reads here use absolute get(i) and do
        // not depend on it.
        fileBuffer.position(offset);
        fileBuffer.get(bytes, 0, length);
        return decode(bytes, charset);
    }
    
    /**
     * Decodes one slice of the file with the given charset name. The BOM handling below exists
     * because slices taken from the middle of the file lack the leading mark.
     */
    String decode(byte[] buffer, String charset) {
        try {
            // Java's "UTF-16" decoder reads a leading byte-order mark and otherwise assumes
            // big-endian order. Prepending the file's own mark makes every slice decode in the
            // file's byte order.
            if (charset.equals("utf-16")) {
                // Only a slice that starts at byte 0 already begins with the mark.
                if (buffer[0] == bom[0] && buffer[1] == bom[1]) {
                    return new String(buffer, charset);
                }
                // 在前面补上bom
                byte[] b = new byte[buffer.length + 2];
                // Copies the two recorded mark bytes in front of the slice.
                b[0] = bom[0];
                b[1] = bom[1];
                for (int i = 0; i < buffer.length; i++) {
                    b[i + 2] = buffer[i];
                }
                return new String(b, charset);
            } else {
                
                if (charset.equals("UTF-8")) {
                    // A slice holding the three-byte UTF-8 mark has it dropped before decoding, so
                    // the text does not begin with the mark's character.
                    if (buffer[0] == (byte) 0xef && buffer[1] == (byte) 0xbb && buffer[2] == (byte) 0xbf) {
                        return new String(buffer, 3, buffer.length - 3, charset);
                    } else {
                        return new String(buffer, charset);
                    }
                }
                return new String(buffer, charset);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when the charset name is unsupported.
        return null;
    }
    
    /**
     * Returns the absolute byte offset at which each match of word begins. It scans the file line
     * by line and searches each decoded line left to right.
     */
    public List<Integer> findOccurrences(String word) {
        List<Integer> occurrences = new ArrayList<Integer>();
        for (int pos = 0; pos < fileLength - 1;) {
            byte[] linebytes = readLineAt(pos);
            pos += linebytes.length;
            String str = decode(linebytes, charset);
            int start = 0;
            int idx;
            while ((idx = str.indexOf(word, start)) != -1) {
                // A match at index 0 uses the line's start offset directly. Any other match
                // re-encodes the text before it to measure bytes. For example, a GBK line at
                // offset 100 with 3 two-byte characters before the match gives 100 + 6 = 106.
                if (start + idx > 0) {
                    String strBefore = str.substring(0, idx);
                    try {
                        // The match offset is turned into a byte offset. The text before the match
                        // is re-encoded, and its byte length is added to the line's start offset.
                        // In UTF-16 the encoder adds a 2-byte BOM, which only the file's first line
                        // holds.
                        occurrences.add(pos - linebytes.length + strBefore.getBytes(charset).length
                                - (charset.equals("utf-16") && pos - linebytes.length != 0 ? 2 : 0));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // pos already points past the line, so subtracting the line length recovers
                    // its start offset.
                    occurrences.add(pos - linebytes.length);
                }
                // The search resumes after the whole match, so overlapping matches are not
                // reported.
                start = idx + word.length();
            }
        }
        return occurrences;
    }
    
    /**
     * countTotalPages runs on a new thread. BookContentRead.totalPages changes only when that
     * thread finishes, and findPageStart reads that value.
     */
    public void loadFileInBackground(final Context context, final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadFile(context, filePath);
            }
        }).start();
    }
    
    /**
     * Lays out from nextPageStart when pageLines is empty, then paints the background, the lines
     * and the page label. Holding the pageLines lock keeps the list from changing during the
     * paint.
     */
    public void drawPage(Canvas canvas, int pageIndex, int totalPages) {
        synchronized (pageLines) {
            // The lines are laid out lazily on the first draw after construction, when the
            // constructor has emptied the list.
            if (pageLines.size() == 0) {
                layoutLines();
            }
            
            if (canvas != null) {
                if (pageLines.size() > 0) {
                    if (background == null) {
                        canvas.drawColor(backgroundColor);
                    } else {
                        RectF destRect = new RectF(0, 0, width, height);
                        canvas.drawBitmap(background, null, destRect, null);
                    }
                    // y is advanced before each line is drawn, so the first baseline is at marginY
                    // + fontSize.
                    int y = marginY;
                    
                    for (String txt : pageLines) {
                        // Stored lines keep their line breaks for byte accounting. The breaks and
                        // tabs are removed only when drawing.
                        canvas.drawText(txt.replaceAll("[\r\n\t]", ""), marginX, y += fontSize, textPaint);
                    }
                }
                String pageStr;
                // A totalPages of -1 drops the total from the label.
                if (totalPages == -1) { // 总页数未知
                    pageStr = String.format("第 %d 页", pageIndex);
                } else {
                    pageStr = String.format("第 %d 页, 共 %d 页 ", pageIndex, totalPages);
                }
                // The +1 rounds the fractional pixel width up.
                int pageStrLength = (int) textPaint.measureText(pageStr) + 1;
                
                // The label is right-aligned when it fits. Otherwise it starts at x 0 with a paint
                // sized so the string fits the width.
                if (width > pageStrLength) {
                    canvas.drawText(pageStr, width - pageStrLength, height - 5, textPaint);
                } else {
                    canvas.drawText(pageStr, 0, height - 5, getPageNumberPaint(pageStr));
                }
            }
        }
    }
    
    /**
     * Draws the already laid-out pageLines, without laying out, with a TextCursor range in red.
     * Lines are indexes into pageLines and columns are character indexes in the line after its
     * breaks are removed.
     */
    public void drawPageWithSelection(Canvas canvas, TextCursor sel, int pageIndex, int totalPages) {
        int startLine = sel.getStartLine();
        int startPos = sel.getStartCol();
        int endLine = sel.getEndLine();
        int endPos = sel.getEndCol();
        synchronized (pageLines) {
            if (canvas != null) {
                if (pageLines.size() > 0) {
                    if (background == null) {
                        canvas.drawColor(backgroundColor);
                    } else {
                        RectF destRect = new RectF(0, 0, width, height);
                        canvas.drawBitmap(background, null, destRect, null);
                    }
                    
                    Paint paint = textPaint;
                    
                    int y = marginY;
                    
                    for (int i = 0; i < pageLines.size(); i++) {
                        y += fontSize;
                        String line = pageLines.get(i).replaceAll("[\r\n\t]", "");
                        // Rows outside startLine to endLine use the plain paint. Rows inside the
                        // range fall into the cases below.
                        if (i >= startLine && i <= endLine) {
                            // 选区的起点和终点在同一行
                            if (i == startLine && i == endLine) {
                                // Columns are clamped to the stripped line length so that
                                // substring cannot throw. The clamped values carry over to later
                                // rows.
                                startPos = Math.min(startPos, line.length());
                                endPos = Math.min(endPos, line.length());
                                String str = line.substring(0, startPos);
                                canvas.drawText(str, marginX, y, textPaint);
                                str = line.substring(startPos, endPos);
                                // Both paints share the same size and monospace typeface.
                                // Measuring the prefix with either paint therefore gives the x
                                // where the next segment starts.
                                canvas.drawText(str, marginX + textPaint.measureText(line.substring(0, startPos)), y,
                                        highlightPaint);
                                
                                canvas.drawText(line.substring(endPos), marginX
                                        + highlightPaint.measureText(line.substring(0, endPos)), y, textPaint);
                                continue;
                            }
                            // 选区跨多行
                            if (i == startLine) {
                                startPos = Math.min(startPos, line.length());
                                String str = line.substring(0, startPos);
                                canvas.drawText(str, marginX, y, textPaint);
                                str = line.substring(startPos);
                                canvas.drawText(str, marginX + textPaint.measureText(line.substring(0, startPos)), y,
                                        highlightPaint);
                                continue;
                            } else if (i == endLine) {
                                endPos = Math.min(endPos, line.length());
                                String str = line.substring(0, endPos);
                                canvas.drawText(str, marginX, y, highlightPaint);
                                str = line.substring(endPos);
                                canvas.drawText(str, marginX + highlightPaint.measureText(line.substring(0, endPos)), y,
                                        textPaint);
                                continue;
                            } else {
                                // Rows strictly between the first and last selected rows are drawn
                                // entirely highlighted.
                                paint = highlightPaint;
                            }
                        } else {
                            paint = textPaint;
                        }
                        canvas.drawText(line, marginX, y, paint);
                    }
                }
                String pageStr;
                if (totalPages == -1) { // 总页数未知
                    pageStr = String.format("第 %d 页", pageIndex);
                } else {
                    pageStr = String.format("第 %d 页, 共 %d 页 ", pageIndex, totalPages);
                }
                // The page label is built and placed as in drawPage.
                int pageStrLength = (int) textPaint.measureText(pageStr) + 1;
                
                if (width > pageStrLength) {
                    canvas.drawText(pageStr, width - pageStrLength, height - 5, textPaint);
                } else {
                    canvas.drawText(pageStr, 0, height - 5, getPageNumberPaint(pageStr));
                }
            }
        }
    }
    
    /**
     * Scans every source line from byte 0. Chapter headings go to chapterList and numbered
     * headings to numberedList, each as a ChapterItem with the line's starting byte offset.
     */
    public void findChapters(List<ChapterItem> chapterList, List<ChapterItem> numberedList) {
        for (int pos = 0; pos < fileLength;) {
            byte[] linebytes = readLineAt(pos);
            String str = decode(linebytes, charset);
            // The whole decoded line must match, including its line break. For example, "第12章
            // Title\n" matches. A last line with no break never matches either pattern.
            if (Pattern.matches("^(\\s*第)(.{1,9})[章节卷集部篇回](\\s*)(.*)(\n|\r|\r\n)$", str)) {
                chapterList.add(new ChapterItem(pos, str));
            } else if (Pattern.matches("^(\\s*\\d+)[.、]?(\\s*)(.+)(\n|\r|\r\n)$", str)) {
                // Otherwise lines such as "3. Title\n" are collected as numbered headings. A line
                // matching the first pattern never lands here.
                numberedList.add(new ChapterItem(pos, str));
            }
            // The offset advances after the item is recorded, so each item holds the start of its
            // own line.
            pos += linebytes.length;
        }
    }
    
    /**
     * Returns true for an ASCII byte or any UTF-8 lead pattern up to the six-byte form. It returns
     * false for continuation bytes of the form 10xxxxxx and for bytes matching none of the
     * patterns.
     */
    public boolean isCharStart(byte byt) {
        if ((byt & 0x80) == 0)
            return true;
        else if ((byt & 0xe0) == 0xc0) {
            return true;
        } else if ((byt & 0xf0) == 0xe0) {
            return true;
        } else if ((byt & 0xf8) == 0xf0) {
            return true;
        } else if ((byt & 0xfc) == 0xf8) {
            return true;
        } else if ((byt & 0xfe) == 0xfc) {
            return true;
        }
        return false;
    }
    
    /**
     * Finds the byte where page pageIndex starts by counting display lines up to (pageIndex - 1) *
     * linesPerPage. It stores that byte in pageStart and nextPageStart, so the next layoutLines
     * starts there, and returns the page index, capped at the last page. It returns -1 on failure.
     */
    public int findPageStart(int pageIndex, String filePath) {
        // 目标页之前的总行数
        int targetLines = Math.min(pageIndex-1, BookContentRead.totalPages-1) * linesPerPage;
        // Caps the returned index at the known last page, to match the cap on targetLines. For
        // example, page 3 with 31 lines per page targets 62 lines.
        pageIndex = Math.min(pageIndex, BookContentRead.totalPages);
        
        // Page numbers below 1 end up here. So does totalPages 0 (not yet counted), since min(p -
        // 1, -1) makes targetLines negative.
        if (targetLines < 0)
            return -1;
        // Page 1 begins at byte 0 with no scan.
        if (targetLines == 0) {
            nextPageStart = pageStart = 0;
            return 1; // 第一页
        }
        // 一段的容量
        byte[] buffer = new byte[4096];
        // pos, lineBytes and passBuffPtr have the same roles as in getPageNumberAt.
        int pos = 0; // buffer中已经读取的字节个数
        int lineBytes = 0;
        // 开始拆分文件
        FileInputStream is = null;
        
        int bytesRead = 0;
        
        // 已历经字节数
        int passBuffPtr = 0;
        
        // Any exception below yields -1.
        try {
            is = new FileInputStream(filePath);
            if (charset.equals("utf-16")) {
                // Unlike getPageNumberAt, this scan skips the two-byte mark in the first chunk.
                pos = 2; // 跳过UTF字节指示位
                
                int pageStartFlag = 0;
                
                // bytesRead starts at 0, so the first read always happens. Reading stops once the
                // stream returns -1.
                while (pageStartFlag < targetLines && bytesRead != -1) {
                    bytesRead = is.read(buffer);
                    
                    while (pos < bytesRead) {
                        // 转换为字符
                        byte byte0 = buffer[pos++];
                        byte byte1 = buffer[pos++];
                        
                        // 判断是否换行
                        if ((byte0 == 0x0a && byte1 == 0x00) || (byte0 == 0x00 && byte1 == 0x0a)) {
                            pageStartFlag++;
                            
                            lineBytes = 0;
                        } else {
                            lineBytes++;
                            
                            if (lineBytes == charsPerLine) {
                                
                                pageStartFlag++;
                                // A newline right after a full line is absorbed into that wrapped
                                // line.
                                if (pos + 1 < bytesRead
                                        && ((buffer[pos] == 0x0a && buffer[pos + 1] == 0x00) || (buffer[pos] == 0x00 && buffer[pos + 1] == 0x0a)))
                                    pos += 2; // 有可能是0a 00换行
                                lineBytes = 0;
                            }// lineBytes == charsPerLine
                        }
                        
                        if (pageStartFlag == targetLines) {
                            // Here pos has already moved past both bytes of the character, so no
                            // +1 is needed.
                            pageStart = passBuffPtr + pos;
                            nextPageStart = pageStart;
                            return pageIndex;
                        }
                    }// pos
                    // utf-16 characters never straddle the 4096-byte chunk boundary, so pos
                    // restarts at 0.
                    pos = 0;
                    
                    passBuffPtr += bytesRead;
                }// while
            } else if (charset.equals("utf-8") || charset.equals("UTF-8")) {
                // As in the other scanners, only the uppercase label skips a three-byte leading
                // mark.
                if (charset.equals("UTF-8"))
                    pos = 3; // 跳过UTF字节指示位
                
                int pageStartFlag = 0;
                
                while (pageStartFlag < targetLines && bytesRead != -1) {
                    // 读取一段
                    bytesRead = is.read(buffer);
                    for (; pos < bytesRead; pos++) {
                        byte b = buffer[pos];
                        
                        // 判断是否换行
                        if (b == 0x0d && pos + 1 < bytesRead && buffer[pos + 1] == 0x0a) {
                            pos++;
                            pageStartFlag++;
                            lineBytes = 0;
                        } else if (b == 0x0a) {
                            pageStartFlag++;
                            // 继续读
                            lineBytes = 0;
                        } else {
                            // 字符
                            lineBytes++;
                            // 还要根据utf-8的leading bits跳字节
                            if ((b & 0x80) != 0) { // 不是单字符
                                if ((b & 0xe0) == 0xc0) {
                                    pos++;
                                } else if ((b & 0xf0) == 0xe0) {
                                    pos += 2;
                                } else if ((b & 0xf8) == 0xf0) {
                                    pos += 3;
                                } else if ((b & 0xfc) == 0xf8) {
                                    pos += 4;
                                } else if ((b & 0xfe) == 0xfc) {
                                    pos += 5;
                                }
                            }
                            if (lineBytes == charsPerLine) {
                                pageStartFlag++;
                                if (pos + 2 < bytesRead && buffer[pos + 1] == 0x0d && buffer[pos + 2] == 0x0a)
                                    pos += 2; // 有可能是0d 0a 换行
                                else if (pos + 1 < bytesRead && buffer[pos + 1] == 0x0a)
                                    pos++; // 有可能是0a 换行
                                lineBytes = 0;
                            }// lineBytes == charsPerLine
                        }
                        
                        if (pageStartFlag == targetLines) {
                            // pos rests on the last byte consumed, so the page begins at pos + 1.
                            pageStart = passBuffPtr + pos + 1;
                            nextPageStart = pageStart;
                            return pageIndex;
                        }
                    }// pos
                    
                    // Carries a multibyte overrun into the next chunk.
                    if (pos == bytesRead)
                        pos = 0;
                    else
                        pos -= bytesRead;
                    
                    passBuffPtr += bytesRead;
                }// while
            }// utf-8
            else if (charset.equals("gb2312")) {
                // Two-byte characters are detected by the high bit, as in countTotalPages.
                int pageStartFlag = 0;
                
                while (pageStartFlag < targetLines && bytesRead != -1) {
                    // 读取一段
                    bytesRead = is.read(buffer);
                    for (; pos < bytesRead; pos++) {
                        byte b = buffer[pos];
                        
                        if (b == 0x0d && pos + 1 < bytesRead && buffer[pos + 1] == 0x0a) {
                            pos++;
                            pageStartFlag++;
                            lineBytes = 0;
                        } else if (b == 0x0a) {
                            pageStartFlag++;
                            
                            lineBytes = 0;
                        } else {
                            // 字符
                            if ((b & 0x80) != 0) // 不是单字符
                                pos++;
                            
                            lineBytes++;
                            if (lineBytes == charsPerLine) {
                                pageStartFlag++;
                                if (pos + 2 < bytesRead && buffer[pos + 1] == 0x0d && buffer[pos + 2] == 0x0a)
                                    pos += 2; // 有可能是0d 0a 换行
                                else if (pos + 1 < bytesRead && buffer[pos + 1] == 0x0a)
                                    pos++; // 有可能是0a 换行
                                lineBytes = 0;
                            }// lineBytes == charsPerLine
                        }
                        
                        // Stops as soon as enough lines have passed, and records the following
                        // byte as the page start.
                        if (pageStartFlag == targetLines) {
                            pageStart = passBuffPtr + pos + 1;
                            nextPageStart = pageStart;
                            return pageIndex;
                        }
                    }// pos
                    // At most one byte of a pair spills into the next chunk.
                    if (pos == bytesRead) {
                        pos = 0;
                    } else
                        pos = 1;
                    
                    passBuffPtr += bytesRead;
                }// while
            }// gb2312
            else if (charset.equalsIgnoreCase("big5")) {
                // Bytes above 128 start two-byte characters. Otherwise this matches the gb2312
                // branch.
                int pageStartFlag = 0;
                
                while (pageStartFlag < targetLines && bytesRead != -1) {
                    // 读取一段
                    bytesRead = is.read(buffer);
                    
                    for (; pos < bytesRead; pos++) {
                        // 转换为big5字符
                        byte b = buffer[pos];
                        
                        // 判断是否换行
                        if (b == 0x0d && pos + 1 < bytesRead && buffer[pos + 1] == 0x0a) {
                            pos++;
                            pageStartFlag++;
                            lineBytes = 0;
                        } else if (b == 0x0a) {
                            pageStartFlag++;
                            lineBytes = 0;
                        } else {
                            // 字符
                            int x = ((int) b) & 0x000000FF;
                            if (x > 128) {
                                pos++;
                            }
                            
                            lineBytes++;
                            if (lineBytes == charsPerLine) {
                                
                                pageStartFlag++;
                                if (pos + 2 < bytesRead && buffer[pos + 1] == 0x0d && buffer[pos + 2] == 0x0a)
                                    pos += 2; // 有可能是0d 0a 换行
                                else if (pos + 1 < bytesRead && buffer[pos + 1] == 0x0a)
                                    pos++; // 有可能是0a 换行
                                lineBytes = 0;
                            }
                        }
                        
                        if (pageStartFlag == targetLines) {
                            pageStart = passBuffPtr + pos + 1;
                            nextPageStart = pageStart;
                            return pageIndex;
                        }
                    }// pos
                    
                    if (pos == bytesRead) {
                        pos = 0;
                    } else
                        pos = 1;
                    
                    passBuffPtr += bytesRead;
                }// while
            }
            
            // Reached when the file ends before targetLines is met, or when the charset has no
            // branch.
            return -1;// 未找到或字符集有误
        }
        catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes the stream on this path.
            return -1;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * The Context argument is not used and the call forwards unchanged.
     */
    public int findPageStart(final Context context, int pageIndex, String filePath) {
        return findPageStart(pageIndex,filePath);
    }
    
    /**
     * Stored lines keep their breaks, so the joined text still shows where source lines ended.
     */
    public String getPageText() {
        StringBuilder sb = new StringBuilder();
        for (String line : pageLines)
            sb.append(line);
        return sb.toString();
    }
    
    /**
     * The utf-16 mark is read from the mapped buffer, so fileBuffer must hold at least two bytes
     * when utf-16 is chosen.
     */
    public void setCharset(String charset) {
        this.charset = charset;
        // decode later copies these two bytes in front of every utf-16 slice.
        if (this.charset.equals("utf-16")) {
            // 记录bom
            bom[0] = fileBuffer.get(0);
            bom[1] = fileBuffer.get(1);
        }
    }
    
    /**
     * Returns the bytes of the source line that ends just before pos, including its newline,
     * capped at 4096 bytes. readLinesBackward subtracts the length from pageStart, so lines tile
     * the file backwards.
     */
    protected byte[] readLineBefore(int pos) {
        int i;
        if (charset.equals("utf-16")) {
            // The scan steps back one character (bytes i and i + 1) at a time, stays within 4096
            // bytes, and accepts a newline in either byte order. The newline just before pos ends
            // the line before pos, so it is ignored, and i += 2 starts the result after the one
            // before it.
            for (i = pos - 2; i > 0 && pos - i < 4096; i -= 2) {
                if (((fileBuffer.get(i) == 0x0a) && (fileBuffer.get(i + 1) == 0) && i != pos - 2)
                        || ((fileBuffer.get(i) == 0) && (fileBuffer.get(i + 1) == 0x0a) && i != pos - 2)) {
                    i += 2;
                    break;
                }
            }
        } else {
            // A newline at pos - 1 ends the wanted line itself and is skipped. The scan stops
            // after the previous newline, or at byte 0. For example, "ab\ncd\n" with pos 6 stops
            // at the newline at 2 and returns "cd\n".
            for (i = pos - 1; i > 0 && pos - i < 4096; i--) {
                // A newline found further back marks the end of the earlier line, so the slice
                // starts one byte after it.
                if (fileBuffer.get(i) == 0x0a && i != pos - 1) {
                    i++;
                    break;
                }
            }
        }
        // A scan that starts below zero is clamped to byte 0. For example, pos 0 in a single-byte
        // charset gives i = -1.
        if (i < 0)
            i = 0;
        // Copies byte by byte from the mapped buffer into a fresh array.
        byte[] buffer = new byte[pos - i];
        for (int x = 0; x < buffer.length; x++) {
            buffer[x] = fileBuffer.get(i + x);
        }
        // A slice at the cap may start partway into a character, so leading bytes are trimmed.
        if (buffer.length >= 4096) {
            return skipPartialChar(charset, buffer);
        }
        return buffer;
    }
    
    public long getFileLength() {
        return fileLength;
    }
    
    /**
     * Returns the bytes from pos up to and including the next newline, capped at 4096 bytes. A cut
     * at the cap may split a character. Callers add the length to their offset. For example,
     * "ab\ncd" read from 0 gives "ab\n" of length 3.
     */
    protected byte[] readLineAt(int pos) {
        int i;
        if (charset.equals("utf-16")) {
            // Bytes are read in pairs, and the fileLength - 1 bound keeps i + 1 inside the file.
            for (i = pos; i < fileLength - 1 && i - pos < 4096;) {
                byte byte0 = fileBuffer.get(i++);
                byte byte1 = fileBuffer.get(i++);
                if ((byte0 == 0x0a && byte1 == 0) || (byte0 == 0 && byte1 == 0x0a))
                    break;
            }
        } else {
            // The newline byte is consumed before the break, so it is included in the slice.
            for (i = pos; i < fileLength && i - pos < 4096;) {
                if (fileBuffer.get(i++) == 0x0a)
                    break;
            }
        }
        // pos at or past the end gives an empty array.
        byte[] buffer = new byte[i - pos];
        for (int x = 0; x < buffer.length; x++) {
            buffer[x] = fileBuffer.get(pos + x);
        }
        return buffer;
    }
    
    public int getFontSize() {
        return fontSize;
    }
    
    /**
     * Setting both offsets makes the next layoutLines start at this byte.
     */
    public void setPageStart(int pageStart) {
        this.pageStart = pageStart;
        this.nextPageStart = pageStart;
    }
    
    public TextCursor getSelection() {
        return selection;
    }
    
    /**
     * Reflects only the last previousPage call.
     */
    public boolean isAtStart() {
        return atStart;
    }
    
    /**
     * In utf-16, offsets up to 2 cover only the mark. As a side effect the check snaps pageStart
     * to 0.
     */
    public boolean isStartOfFile() {
        if (pageStart <= 0 || charset.equals("utf-16") && pageStart <= 2) {
            pageStart = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Reflects only the last nextPage call.
     */
    public boolean isAtEnd() {
        return atEnd;
    }
    
    /**
     * True once layout has consumed every byte.
     */
    public boolean isFileEnd() {
        return nextPageStart >= fileLength;
    }
    
    /**
     * Advances to the following page by starting at nextPageStart, or leaves the page unchanged
     * and sets atEnd when nothing is left.
     */
    public synchronized void nextPage() {
        // The current page stays on screen and atEnd is set.
        if (nextPageStart >= fileLength) {
            atEnd = true;
            return;
        }
        atEnd = false;
        // The following page starts where the last layout stopped.
        pageStart = nextPageStart;
        layoutLines();
    }
    
    /**
     * Fills pageLines with up to linesPerPage wrapped lines, read from nextPageStart. It leaves
     * nextPageStart at the first byte not shown, even when that falls partway through a source
     * line. The last fragment of each source line keeps its line break, so byte lengths can be
     * recomputed from the text.
     */
    protected void layoutLines() {
        // The shared list is rebuilt from scratch, and draw methods read it.
        pageLines.clear();
        // nextPageStart moves forward as each whole source line is taken, and is adjusted back
        // below if only part of the line fit.
        while (pageLines.size() < linesPerPage && nextPageStart < fileLength) {
            // The offset advances by the raw byte length, including the newline.
            byte[] bLine = readLineAt(nextPageStart);
            nextPageStart += bLine.length;
            String sLine = decode(bLine, charset);
            // The line break is removed before wrapping and remembered, so that it can be put back
            // on the final fragment.
            String separator = "";
            // 去掉行尾的换行符，并记录下来
            if (sLine.indexOf("\r\n") != -1) {
                separator = "\r\n";
                sLine = sLine.replaceAll(separator, "");
            } else if (sLine.indexOf("\n") != -1) {
                separator = "\n";
                sLine = sLine.replaceAll(separator, "");
            }
            
            // An empty source line still takes one screen row.
            if (sLine.length() == 0) {
                pageLines.add(sLine + separator);
            }
            
            while (sLine.length() > 0) {
                // Each fragment takes the characters that fit the pixel width, capped at
                // charsPerLine.
                int end = Math.min(textPaint.breakText(sLine, true, lineWidth, null), charsPerLine);
                // Only the fragment that finishes the source line gets the separator back.
                if (sLine.substring(end).length() == 0) { // 这一行已经结束
                    pageLines.add(sLine.substring(0, end) + separator);
                } else {
                    pageLines.add(sLine.substring(0, end));
                }
                
                sLine = sLine.substring(end);
                // Stops mid-line when the page is full. The rest is handled below.
                if (pageLines.size() >= linesPerPage)// 页面已满
                    break;
            }
            
            // 未显示完的部分留到下一页
            if (sLine.length() != 0) {
                // The unshown rest and its separator are re-encoded and nextPageStart moves back
                // by that byte count. For example, a GBK line of 30 two-byte characters plus CRLF
                // is 62 bytes; if 10 characters fit, 20 remain, which is 42 bytes, so
                // nextPageStart lands 20 bytes into the line.
                try {
                    // Re-encoding assumes the decoded text maps back to the same number of bytes
                    // it came from.
                    int rawLineLength = (sLine + separator).getBytes(charset).length;
                    nextPageStart -= rawLineLength;
                    // Java's UTF-16 encoder writes a two-byte mark that is not in the file, so
                    // those 2 bytes are added back.
                    if (charset.equals("utf-16"))
                        nextPageStart += 2;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The page is full, so no further source lines are read.
                break;
            }
        }
        
        // The page text becomes the view's content description, for accessibility.
        View view = BookContentRead.getPageView();
        if (view != null) {
            StringBuilder sb = new StringBuilder();
            for (String txt : pageLines) {
                sb.append(txt);
            }
            view.setContentDescription(sb.toString());
        }
        
        // The selection is reset to this page's start and lines.
        selection.reset(this.pageStart, pageLines);
    }
    
    /**
     * Walks back from pageStart one whole source line at a time until at least linesPerPage
     * wrapped lines are collected. It then drops the earliest fragments, advancing pageStart by
     * their byte length, until exactly linesPerPage remain. nextPageStart is set equal to
     * pageStart, so layoutLines can re-lay the page forward.
     */
    public Vector<String> readLinesBackward() {
        if (pageStart < 0) {
            pageStart = 0;
        }
        // This local list shadows the static pageLines, so the shared page is untouched here.
        Vector<String> pageLines = new Vector<String>();
        
        // Stops at the start of the file even with fewer than linesPerPage lines.
        while (pageLines.size() < linesPerPage && pageStart > 0) {
            Vector<String> oneLineStrings = new Vector<String>();
            // pageStart moves back by the exact byte length of the line just read.
            byte[] bLine = readLineBefore(pageStart);
            pageStart -= bLine.length;
            
            String sLine = decode(bLine, charset);
            // As in layoutLines, the last fragment keeps the line break, so dropping it below
            // also counts the break's bytes.
            String separator = sLine.substring(sLine.replaceAll("[\r\n]+$", "").length());
            // All CR and LF characters are removed before wrapping.
            sLine = sLine.replaceAll("[\r\n]", "");
            // An empty source line still counts as one row.
            if (sLine.length() == 0) {
                oneLineStrings.add(sLine + separator);
            }
            
            while (sLine.length() > 0) {
                int end = Math.min(textPaint.breakText(sLine, true, lineWidth, null), charsPerLine);
                // Each line is wrapped with the same width and charsPerLine cap as layoutLines, so
                // fragments match what forward layout produces.
                oneLineStrings.add(sLine.substring(0, end) + (end == sLine.length() ? separator : ""));
                sLine = sLine.substring(end);
            }
            
            // The earlier source line's fragments go in front of those already collected.
            pageLines.addAll(0, oneLineStrings);
        }
        
        // Surplus fragments are at the front. Each removal advances pageStart past its bytes. For
        // example, 33 fragments at 31 per page means the first 2 are dropped.
        while (pageLines.size() > linesPerPage) {
            try {
                // In utf-16 each character is two bytes. At offset 0 the two mark bytes are
                // skipped first.
                if (charset.equals("utf-16")) {
                    if (pageStart <= 0)
                        pageStart += 2;
                    
                    pageStart += 2 * pageLines.get(0).length();
                } else
                    pageStart += pageLines.get(0).getBytes(charset).length;
                
                pageLines.remove(0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // layoutLines reads forward from nextPageStart, so this makes it start at the new page
        // start.
        nextPageStart = pageStart;
        // The returned lines are not copied into the shared pageLines.
        return pageLines;
    }
    
    /**
     * Moves to the page before the current one, or stays at the start of the file and sets
     * atStart.
     */
    public synchronized void previousPage() {
        // The same start-of-file test as isStartOfFile: in utf-16, offsets up to 2 hold only the
        // mark.
        if (pageStart <= 0 || charset.equals("utf-16") && pageStart <= 2) {
            atStart = true;
            pageStart = 0;
        } else {
            atStart = false;
            readLinesBackward(); // 把pageStart更新了
            // Lays out forward from the start that readLinesBackward found. pageLines and
            // selection therefore come from the same code path as nextPage.
            layoutLines();
        }
    }
}
