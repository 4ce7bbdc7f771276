/*
 * Resolves a book file to its bookshelf database row, creating a row and a book set for new files,
 * and keeps that row's reading state in fields. checkBookInSelf is the entry point: it builds the
 * object and calls initCaches, after which the page-change callbacks write progress back through
 * update. next moves the object in place to the following readable book of the same set and
 * reloads the caches. Note methods read and write table_notes keyed by bookid, while bookmarks are
 * keyed by bookpath.
 */
package com.elvator.book;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvator.book.interfaces.BookReader;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.common.ListItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A book row from the bookshelf database plus cached notes, chapters and bookmarks. The caches
 * change only through the init methods, addBookNote, removeBookNote and next.
 */
public class BookInSelf extends ListItem implements BookReader {
    /**
     * Rows of table_notes for this bookid, ordered by notePos.
     */
    private final List<Bookmark> bookNotes = new LinkedList();
    private final List<ChapterItem> bookChapters = new LinkedList<>();
    /**
     * Rows of table_bookmarks for this bookpath, ordered by readprocess.
     */
    private final List<PageRecord> bookMarks = new LinkedList<>();
    /**
     * _id of the table_books row; getNext, update and the note queries all key on it.
     */
    int bookid;
    String bookname;
    String bookpath;
    private String encode;
    private int fontSize;
    private int page;
    /**
     * _id of the table_bookset row; next only moves to books with this same setid.
     */
    int setid;
    private int startPos;

    public BookInSelf() {
    }

    public BookInSelf(int setid, int bookid, String bookname, String bookpath, int startPos, int page, String encode, int textSize) {
        this.setid = setid;
        this.bookid = bookid;
        this.bookname = bookname;
        this.bookpath = bookpath;
        this.startPos = startPos;
        this.page = page;
        this.encode = encode;
    }

    public static BookInSelf checkBookInSelf(Context context, String path) {
        // Keeps the text up to and including the last dot of the file name, so the same book under
        // another extension matches. For example, "/sd/a.txt" also matches "/sd/a.pdf", but not
        // "/sd/a.b.txt" or "/sd/ab.txt". The exact path comes first, and a name without a dot
        // matches only its own path.
        int dot = path.lastIndexOf(".");
        String stem = dot > path.lastIndexOf("/") ? path.substring(0, dot + 1) : path + "/";
        // The exact path is sorted first by "bookpath = ? desc", so it wins over a same-stem match
        // under another extension.
        Cursor rawQuery = BookshelfDbHelper.getSharedDatabase(context).rawQuery("select * from table_books where bookpath = ? or (substr(bookpath, 1, length(?)) = ? and substr(bookpath, length(?) + 1) not glob '*[./]*') order by bookpath = ? desc", new String[]{path, stem, stem, stem, path});
        int bookId;
        String encode;
        String bookName;
        int setId;
        int readProcess;
        int pageNumber;
        int textSize;
        // New file: create a book set named after the file without its extension, then a book row
        // pointing at that set.
        if (rawQuery.getCount() == 0) {
            ContentValues contentValues = new ContentValues();
            File file = new File(path);
            bookName = BookVoiceConfig.getFileNameWithoutExtension(file);
            contentValues.put("setname", bookName);
            contentValues.put("last_readed", System.currentTimeMillis());
            long insert = BookshelfDbHelper.getSharedDatabase(context).insert("table_bookset", null, contentValues);
            contentValues.clear();
            // The row id returned by the set insert becomes the new book's setid.
            contentValues.put("setid", insert);
            // bookname keeps the extension, unlike the set name.
            contentValues.put("bookname", file.getName());
            contentValues.put("bookpath", file.getAbsolutePath());
            bookId = (int) BookshelfDbHelper.getSharedDatabase(context).insert("table_books", null, contentValues);
            contentValues.clear();
            contentValues.put("_id", bookId);
            // Writes the new row id into the _id column of rows with this absolute path, so later
            // lookups by _id find it.
            BookshelfDbHelper.getSharedDatabase(context).update("table_books", contentValues, "bookpath=?", new String[]{file.getAbsolutePath()});
            encode = null;
            setId = (int) insert;
            readProcess = 0;
            // A new book starts at byte position 0 on page 1 with no encoding chosen.
            pageNumber = 1;
            textSize = 0;
        } else {
            // Only the first row is read, so any further matches are ignored.
            rawQuery.moveToFirst();
            setId = rawQuery.getInt(rawQuery.getColumnIndex("setid"));
            bookId = rawQuery.getInt(rawQuery.getColumnIndex("_id"));
            bookName = rawQuery.getString(rawQuery.getColumnIndex("bookname"));
            readProcess = rawQuery.getInt(rawQuery.getColumnIndex("readprocess"));
            pageNumber = rawQuery.getInt(rawQuery.getColumnIndex("currentpagenumber"));
            encode = rawQuery.getString(rawQuery.getColumnIndex("encode"));
            textSize = rawQuery.getInt(rawQuery.getColumnIndex("textsize"));
        }
        rawQuery.close();
        // The object takes the path passed in, not the stored bookpath, so a match under another
        // extension reads this file with the stored progress.
        BookInSelf bookInSelf = new BookInSelf(setId, bookId, bookName, path, readProcess, pageNumber, encode, textSize);
        bookInSelf.initCaches(context);
        return bookInSelf;
    }

    private Cursor getNext(Context context) {
        // Candidates are later books of the same set in _id order; files missing on disk are
        // skipped.
        Cursor query = BookshelfDbHelper.getSharedDatabase(context).query("table_books", null, "setid=? and _id>?", new String[]{String.valueOf(this.setid), String.valueOf(this.bookid)}, null, null, "_id ASC");
        while (query.moveToNext()) {
            if (new File(query.getString(query.getColumnIndex("bookpath"))).exists()) {
                // The cursor is returned still open and positioned on the chosen row; callers must
                // close it.
                return query;
            }
        }
        query.close();
        // null means no later book of the set exists on disk.
        return null;
    }

    /** Loads the notes, chapters and bookmarks of a book built from its row. */
    void initCaches(Context context) {
        // Each loader clears its list before refilling it, so calling this again gives fresh
        // caches rather than duplicates.
        initBookNotes(context);
        initBookChapters(context);
        initBookMarks(context);
    }

    private void initBookChapters(Context context) {
        this.bookChapters.clear();
        // No ORDER BY, so chapters come in whatever order the database returns them.
        Cursor rawQuery = BookshelfDbHelper.getSharedDatabase(context).rawQuery("select _id,chapterPos,chapterTitle from table_chapters where bookid=?", new String[]{String.valueOf(this.bookid)});
        while (rawQuery.moveToNext()) {
            this.bookChapters.add(new ChapterItem(rawQuery.getInt(0), rawQuery.getInt(1), rawQuery.getString(2)));
        }
        rawQuery.close();
    }

    private void initBookMarks(Context context) {
        this.bookMarks.clear();
        // Bookmarks match on bookpath rather than bookid, so they follow the exact path string.
        Cursor rawQuery = BookshelfDbHelper.getSharedDatabase(context).rawQuery("select _id,bookname,bookpath,readprocess,bookmarksdescripsion from table_bookmarks where bookpath=? order by readprocess asc", new String[]{this.bookpath});
        while (rawQuery.moveToNext()) {
            this.bookMarks.add(new PageRecord(rawQuery.getInt(0), rawQuery.getString(1), rawQuery.getString(2), rawQuery.getInt(3), rawQuery.getString(4)));
        }
        rawQuery.close();
    }

    private void initBookNotes(Context context) {
        this.bookNotes.clear();
        Cursor rawQuery = BookshelfDbHelper.getSharedDatabase(context).rawQuery("select _id,notePos,lenInByte,content from table_notes where bookid=? order by notePos asc", new String[]{String.valueOf(this.bookid)});
        while (rawQuery.moveToNext()) {
            this.bookNotes.add(new Bookmark(rawQuery.getInt(0), rawQuery.getInt(1), rawQuery.getInt(2), rawQuery.getString(3)));
        }
        rawQuery.close();
    }

    private void update(Context context, int page, int startPos, int textSize) {
        ContentValues contentValues = new ContentValues();
        // readprocess holds the start position and currentpagenumber the page.
        contentValues.put("readprocess", startPos);
        contentValues.put("currentpagenumber", page);
        contentValues.put("textsize", textSize);
        BookshelfDbHelper.getSharedDatabase(context).update("table_books", contentValues, "_id=" + this.bookid, null);
        contentValues.clear();
        // Also touches the set's last_readed time, so the set records this read.
        contentValues.put("last_readed", System.currentTimeMillis());
        BookshelfDbHelper.getSharedDatabase(context).update("table_bookset", contentValues, "_id=" + this.setid, null);
    }

    @Override
    public void addBookMark(Context context, int position, int page, String text) {
        File file = new File(this.bookpath);
        // The description starts with a label meaning "read to page N." followed by the text; page
        // 12 gives "阅读到12页。" then the text. The bookMarks cache isn't reloaded here.
        BookshelfDbHelper.addBookmark(context, this.bookpath, file.getName(), "阅读到" + page + "页。" + text, position);
    }

    public void addBookNote(Context context, int notePos, int lenInByte, String content) {
        // Notes are byte ranges. Any note that starts or ends inside [notePos, notePos + lenInByte]
        // is replaced; a note enclosing the range survives. Example: notePos=100, lenInByte=20
        // deletes notes starting or ending at 100..120 but keeps one spanning 90..130.
        int noteEnd = notePos + lenInByte;
        BookshelfDbHelper.getSharedDatabase(context).delete("table_notes", "bookid=? and ( (notePos>=? and notePos<=?) or (notePos+lenInByte>=? and notePos+lenInByte<=?) )", new String[]{String.valueOf(this.bookid), String.valueOf(notePos), String.valueOf(noteEnd), String.valueOf(notePos), String.valueOf(noteEnd)});
        ContentValues contentValues = new ContentValues();
        contentValues.put("bookid", this.bookid);
        contentValues.put("notePos", notePos);
        contentValues.put("lenInByte", lenInByte);
        // Empty or null content is left out of the insert.
        if (!TextUtils.isEmpty(content)) {
            contentValues.put("content", content);
        }
        BookshelfDbHelper.getSharedDatabase(context).insert("table_notes", null, contentValues);
        // Reloads the cache so it reflects both the deletions and the new row.
        initBookNotes(context);
    }

    @Override
    public void cancel() {
    }

    @Override
    public String currentChapterName() {
        return null;
    }

    public List<ChapterItem> getBookChapters() {
        // Returns the cached list itself, so changes a caller makes alter the cache.
        return this.bookChapters;
    }

    public List<PageRecord> getBookMarks() {
        return this.bookMarks;
    }

    /**
     * Returns null; getBookname gives the stored name.
     */
    public String getBookName() {
        return null;
    }

    public List<Bookmark> getBookNotes(Context context, int start, String text, String encoding) {
        // Returns null, never an empty list, when the text is empty, no notes are cached, the
        // encoding is unsupported or nothing matches; the cache only gates the query, and the rows
        // come from the database.
        List<Bookmark> list;
        if (!TextUtils.isEmpty(text) && !this.bookNotes.isEmpty()) {
            int end = 0;
            try {
                // The range end is the start plus the text's byte length in the encoding. For
                // example, start=200 with 10 bytes gives 200..210.
                end = text.getBytes(encoding).length + start;
                // Matches notes that start inside the range, end inside it, or start before the
                // range and run past its start.
                Cursor query = BookshelfDbHelper.getSharedDatabase(context).query("table_notes", new String[]{"_id", "notePos", "lenInByte", "content"}, "bookid=? and content is not NULL and ( (notePos>=" + start + " and notePos<=" + end + ") or (notePos+lenInByte>=" + start + " and notePos+lenInByte<=" + end + ") or (notePos<" + start + " and notePos+lenInByte>" + start + ") )", new String[]{String.valueOf(this.bookid)}, null, null, null);
                // For start=200 and end=210, a note at 150 with length 100, covering 150..250,
                // matches only through the third clause.
                if (query.getCount() > 0) {
                    list = new ArrayList<>();
                    while (query.moveToNext()) {
                        list.add(new Bookmark(query.getInt(0), query.getInt(1), query.getInt(2), query.getString(3)));
                    }
                    query.close();
                    return list;
                }
                query.close();
            } catch (UnsupportedEncodingException unused) {
            }
        }
        return null;
    }

    public List<Bookmark> getBookNotes(boolean withNote) {
        // Builds a new list of cached notes whose hasNote equals withNote, sorted by Bookmark's
        // natural order.
        ArrayList arrayList = new ArrayList();
        for (Bookmark bookmark : this.bookNotes) {
            if (bookmark.hasNote() == withNote) {
                arrayList.add(bookmark);
            }
        }
        Collections.sort(arrayList);
        return arrayList;
    }

    public int getBookid() {
        return this.bookid;
    }

    public String getBookname() {
        return this.bookname;
    }

    public String getBookpath() {
        return this.bookpath;
    }

    @Override
    public String getEncode() {
        return this.encode;
    }

    @Override
    public int getFontSize() {
        return this.fontSize;
    }

    @Override
    protected String getItem() {
        return this.bookname;
    }

    @Override
    public int getPage() {
        return this.page;
    }

    public int getSetid() {
        return this.setid;
    }

    @Override
    protected String getSpeakString() {
        return this.bookname;
    }

    @Override
    public int getStartPos() {
        return this.startPos;
    }

    @Override
    public boolean hasNext(Context context) {
        // Opens and closes the cursor only to test for a row; next runs the same query again.
        Cursor next = getNext(context);
        if (next != null) {
            next.close();
            return true;
        }
        return false;
    }

    /**
     * Checks the cache only. It counts only notes with text whose start lies in the half-open
     * range [start, start + byte length).
     */
    public boolean isBookNoteExists(Context context, int start, String text, String encoding) {
        if (TextUtils.isEmpty(text) || this.bookNotes.isEmpty()) {
            return false;
        }
        try {
            // Example: start=100 with 6 bytes gives end=106, so a note starting at 105 counts and
            // one starting at 106 does not.
            int end = start + text.getBytes(encoding).length;
            for (Bookmark next : this.bookNotes) {
                if (next.hasNote() && start <= next.getStartPos() && next.getStartPos() < end) {
                    return true;
                }
            }
            return false;
        } catch (UnsupportedEncodingException unused) {
            return false;
        }
    }

    public boolean isLoading() {
        return false;
    }

    @Override
    public void next(Context context, ChapterHandler chapterHandler) {
        // Requires hasNext to be true first, since getNext returns null when there is no later
        // readable book.
        Cursor next = getNext(context);
        // setid is left as is, so the object stays within the same set.
        this.bookid = next.getInt(next.getColumnIndex("_id"));
        this.bookname = next.getString(next.getColumnIndex("bookname"));
        this.bookpath = next.getString(next.getColumnIndex("bookpath"));
        this.startPos = next.getInt(next.getColumnIndex("readprocess"));
        this.page = next.getInt(next.getColumnIndex("currentpagenumber"));
        this.encode = next.getString(next.getColumnIndex("encode"));
        this.fontSize = next.getInt(next.getColumnIndex("textsize"));
        next.close();
        // Reloads notes, chapters and bookmarks for the new bookid and bookpath before the handler
        // opens the file.
        initCaches(context);
        chapterHandler.onChapterFileReady(this.bookpath);
    }

    @Override
    public void onComplete(Context context, int textSize) {
        // Finishing resets the saved position to page 1, byte 0, while keeping the text size.
        update(context, 1, 0, textSize);
    }

    @Override
    public void onPageChange(Context context, int page, int startPos, int textSize) {
        update(context, page, startPos, textSize);
    }

    public void removeBookNote(Context context, Bookmark bookmark) {
        // Removes from the cache by equals and from the database by id; the two steps don't depend
        // on each other.
        this.bookNotes.remove(bookmark);
        BookshelfDbHelper.getSharedDatabase(context).delete("table_notes", "_id=" + bookmark.getId(), null);
    }

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public void setBookpath(String bookpath) {
        this.bookpath = bookpath;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSetid(int setid) {
        this.setid = setid;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public void updateBookNote(Context context, Bookmark bookmark, String content) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", content);
        // Only the database row changes; the cached Bookmark keeps its old content until
        // initCaches runs.
        BookshelfDbHelper.getSharedDatabase(context).update("table_notes", contentValues, "_id=" + bookmark.getId(), null);
    }

    @Override
    public void updateEncode(String newEncode) {
    }

    public void updatePageCount(int page) {
    }
}
