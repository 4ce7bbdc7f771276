/*
 * Keeps one SQLiteOpenHelper and one writable SQLiteDatabase in static fields, and offers static
 * methods that read and write the bookset, books, bookmarks and chapters tables. Most methods
 * reach the database through getHelper, which creates the helper on first use. saveChapters goes
 * through getSharedDatabase, which caches the writable database in a separate field. closeDatabase
 * closes that cached database and clears both fields, so the next call rebuilds them from whatever
 * context it is given. Schema creation reuses the upgrade path: onCreate makes three tables and
 * then runs onUpgrade from version 3 to add the rest.
 */
package com.elvator.book;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * Static access point for the bookshelf database. One helper instance and one cached writable
 * database are kept in static fields until closeDatabase() is called.
 */
public class BookshelfDbHelper extends SQLiteOpenHelper {

    /**
     * Every static method shares this helper; it is null before the first call and again after
     * closeDatabase.
     */
    private static BookshelfDbHelper instance = null;

    public BookshelfDbHelper(Context context) {
        // The version passed here arrives as newVersion in onUpgrade, but the switch there keys
        // only on oldVersion.
        super(context, "bookshelf.db", null, 5);
    }

    public static int clearBookmarks(Context context) {
        // A null where clause deletes every row; the return value is the number of rows removed.
        return getHelper(context).getWritableDatabase().delete("table_bookmarks", null, null);
    }

    public static int deleteBookmark(Context context, int bookmarkId) {
        // Returns the number of rows deleted, which is 0 when no bookmark has that id.
        return getHelper(context).getWritableDatabase().delete("table_bookmarks", "_id=?", new String[]{String.valueOf(bookmarkId)});
    }

    public static long addBookmark(Context context, String strPath, String strName, String strDescripsion, int readPercent) {
        ContentValues values = new ContentValues();
        values.put("bookname", strName);
        values.put("bookpath", strPath);
        values.put("bookmarksdescripsion", strDescripsion);
        values.put("readprocess", readPercent);
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return getHelper(context).getWritableDatabase().insert("table_bookmarks", null, values);
    }

    public static Cursor queryBooksBySetName(Context context, String setName) {
        // Joins each book to its set and keeps sets whose name contains setName anywhere. Grouping
        // by setid yields one book row per matching set, and the most recently read sets come
        // first.
        String sql = "select table_books.* from table_bookset,table_books where table_bookset.setname like ?" + " and " + "table_bookset._id = table_books.setid" + " group by " + "table_books.setid" + " order by " + "table_bookset.last_readed" + " DESC";

        SQLiteDatabase db = getHelper(context).getReadableDatabase();
        // The wildcards are added here, so for "abc" the bound pattern is "%abc%"; any % or _ in
        // setName also acts as a wildcard. The caller owns the returned cursor and must close it.
        return db.rawQuery(sql, new String[]{"%" + setName + "%"});
    }

    public static void closeDatabase() {
        // Only the cached database is closed here. Clearing instance too makes the next getHelper
        // build a new helper from a fresh context.
        if (database != null) {
            database.close();
        }
        database = null;
        instance = null;
    }

    public static void updateVoice(Context context, int id, String userVoice) {
        ContentValues values = new ContentValues();
        values.put("voice", userVoice);
        // No row changes when no book has this _id. The voice column exists only after onUpgrade
        // has added it.
        getHelper(context).getReadableDatabase().update("table_books", values, "_id=" + id, null);
    }

    public static void saveChapters(Context context, int bookId, List<ChapterItem> chapterItems) {
        // Returns before opening the database, so null or empty input touches nothing.
        if (chapterItems == null || chapterItems.isEmpty()) {
            return;
        }
        final SQLiteDatabase db = getSharedDatabase(context);
        // One compiled statement is rebound and run for each chapter, so the SQL is parsed once
        // rather than once per row.
        final SQLiteStatement stmt = db.compileStatement("insert into table_chapters(bookid,chapterPos,chapterTitle)values(?,?,?)");

        // All inserts share one transaction. If any insert throws, setTransactionSuccessful is
        // never reached and endTransaction rolls back every row.
        db.beginTransaction();
        try {
            for (ChapterItem chapterItem : chapterItems) {
                stmt.bindLong(1, bookId);
                stmt.bindLong(2, chapterItem.getStartPos());
                stmt.bindString(3, chapterItem.getTitle());
                int id = (int) stmt.executeInsert();
                // Writes the new row id back into each item, so the caller's list holds database
                // ids afterwards; the long id is narrowed to int.
                chapterItem.setId(id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    public static Cursor queryBookmarks(Context context) {
        // _id is AUTOINCREMENT, so sorting it in descending order lists the newest bookmarks
        // first.
        return getHelper(context).getReadableDatabase().query("table_bookmarks", null, null, null, null, null, "_id desc ");
    }

    public static String getVoice(Context context, int id) {
        Cursor cursor = getHelper(context).getReadableDatabase().query("table_books", new String[]{"voice"}, "_id=" + id, null, null, null, null);
        cursor.moveToFirst();
        String voice = cursor.getString(0);
        cursor.close();
        return voice;
    }

    /**
     * The first context passed creates the helper. Later contexts are ignored until closeDatabase().
     */
    private static BookshelfDbHelper getHelper(Context context) {
        if (instance == null) {
            instance = new BookshelfDbHelper(context);
        }
        return instance;
    }

    /**
     * Filled once by getSharedDatabase; saveChapters and outside callers then reuse the same
     * object until closeDatabase clears it.
     */
    private static SQLiteDatabase database = null;

    /**
     * Stays cached until closeDatabase(), which is also the only place it is closed.
     */
    public static SQLiteDatabase getSharedDatabase(Context context) {
        if (database == null) {
            database = getHelper(context).getWritableDatabase();
        }
        return database;
    }

    private static final String CREATE_TABLE_BOOKSET = "CREATE TABLE table_bookset (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "setname TEXT, " +
            "last_readed INTEGER)";
    /**
     * Unlike the other tables, _id here has no PRIMARY KEY or AUTOINCREMENT, so its value is
     * whatever the inserting code supplies. The voice column is not listed here; onUpgrade adds
     * it.
     */
    private static final String CREATE_TABLE_BOOKS = "CREATE TABLE table_books (" +
            "_id INTEGER, " +
            "setid INTEGER, " +
            "bookname TEXT, " +
            "bookpath TEXT, " +
            "readprocess INTEGER, " +
            "currentpagenumber INTEGER DEFAULT 1, " +
            "textsize INTEGER DEFAULT 24, " +
            "encode TEXT)";

    private static final String CREATE_TABLE_BOOKMARKS = "CREATE TABLE table_bookmarks (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "bookname TEXT, " +
            "bookpath TEXT, " +
            "readprocess INTEGER, " +
            "bookmarksdescripsion TEXT)";
    /**
     * This table and the chapters table are created only inside onUpgrade, which onCreate also
     * calls. New databases and upgrades from versions 1 to 3 therefore both get them.
     */
    private static final String CREATE_TABLE_NOTES = "CREATE TABLE table_notes (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "bookid INTEGER, "
            + "notePos INTEGER, " + "lenInByte INTEGER, " + "content TEXT)";

    private static final String CREATE_TABLE_CHAPTERS = "CREATE TABLE table_chapters (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "bookid INTEGER, "
            + "chapterPos INTEGER, "
            + "chapterTitle TEXT)";


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BOOKSET);
        db.execSQL(CREATE_TABLE_BOOKS);
        db.execSQL(CREATE_TABLE_BOOKMARKS);
        // Starting at 3 skips the textsize and encode ALTERs, because CREATE_TABLE_BOOKS already
        // has those columns. It then creates notes and chapters, passes case 4 and adds voice.
        onUpgrade(db, 3, 5);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case falls through so that all later upgrade steps are applied too
        switch (oldVersion) {
            // Worked path from version 1: add textsize, create bookmarks, add encode, create notes
            // and chapters, stop at case 4, then add voice. From version 4, only voice is added.
            case 1:
                db.execSQL("ALTER TABLE table_books ADD COLUMN textsize INTEGER DEFAULT 24");
                db.execSQL(CREATE_TABLE_BOOKMARKS);
            case 2:
                db.execSQL("ALTER TABLE table_books ADD COLUMN encode TEXT");
            case 3:
                db.execSQL(CREATE_TABLE_NOTES);
                db.execSQL(CREATE_TABLE_CHAPTERS);
            case 4:
                break;
            default:
                // Any other old version returns without any change, not even the voice column.
                return;
        }

        db.execSQL("ALTER TABLE table_books ADD COLUMN voice VARCHAR(50)");
    }
}
