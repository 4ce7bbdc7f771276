/*
 * Content provider backed by a SQLite database with three tables, records, books and novelmakes,
 * each addressed by one of the public URIs. query, insert, update and delete map the URI to a
 * table through the matcher and combine the caller's selection with SelectionBuilder. After every
 * write they notify all three URIs, so observers of any table refresh. Rows store a reader object
 * as JSON in bookitem, with its class name in bookitemclass. The static helpers addRecord and
 * saveBook build those rows from a NetNovelRead, and hasEntries checks whether a table has rows.
 */
package com.elvator.book.records;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.elvator.book.interfaces.NetNovelRead;

import java.util.ArrayList;
import java.util.List;

/**
 *保存的网络书架内容
 */
public class RecordProvider extends ContentProvider {
	/**
	 * These URIs and the matcher entries below must share the authority
	 * "com.elvator.smbook.records". A path that does not match any entry gets NO_MATCH (-1).
	 */
	public static final Uri myRecordsUri = Uri.parse("content://com.elvator.smbook.records/my_records");
	public static final Uri myBooksUri = Uri.parse("content://com.elvator.smbook.records/my_books");
	public static final Uri novelMakesUri = Uri.parse("content://com.elvator.smbook.records/novelmakes");

	/**
	 * The set of URIs notified after any write, whichever table changed.
	 */
	private static final Uri allUris[] = new Uri[]{myRecordsUri, myBooksUri, novelMakesUri};

	/**
	 * Matcher codes; query, insert, update and delete branch on these to pick the table name.
	 */
	private static final int RECORDS = 1;
	private static final int BOOKS = 2;
	private static final int NOVELMAKES = 3;

	private static final UriMatcher sUriMatcher;
	/**
	 * Created in onCreate; the database itself opens lazily on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private SQLiteOpenHelper dbHelper = null;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.elvator.smbook.records", "my_records", RECORDS);
		sUriMatcher.addURI("com.elvator.smbook.records", "my_books", BOOKS);
		sUriMatcher.addURI("com.elvator.smbook.records", "novelmakes", NOVELMAKES);
	}

	/**
	 * Joins conditions with AND, wraps each in parentheses and collects their arguments as strings
	 * in order. For example, addCondition("_id=?", 7) gives "(_id=?)" with args ["7"], and a
	 * second condition would give "(_id=?) AND (...)".
	 */
	private static class SelectionBuilder {
		private StringBuilder selection = new StringBuilder();
		private List<String> selectionArgs = new ArrayList<String>();

		public <T> void addCondition(String column, T... selectionArgs) {
			// A null or empty condition adds nothing, and any arguments passed with it are dropped
			// as well.
			if (column == null || column.length() == 0) {
				return;
			}

			if (this.selection.length() != 0) {
				this.selection.append(" AND ");
			}
			this.selection.append("(");
			this.selection.append(column);
			this.selection.append(")");

			// A null varargs array means the condition has no placeholders to bind.
			if (selectionArgs == null) {
				return;
			}
			for (T value : selectionArgs) {
				this.selectionArgs.add(value.toString());
			}
		}

		public String[] getArgs() {
			String[] args = new String[this.selectionArgs.size()];
			return this.selectionArgs.toArray(args);
		}

		/**
		 * Empty when no condition was added, which SQLiteDatabase treats as no WHERE clause, so
		 * the operation covers every row.
		 */
		public String getSelection() {
			return this.selection.toString();
		}
	}

	/**
	 * Schema version 4. onUpgrade runs upgradeToVersion for each version after the old one, so a
	 * table added at version N is created only when the database moves past N-1.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, "smbookrecords.db", null, 4);
		}

		private void createRecordsTable(SQLiteDatabase db) {
			try {
				// Dropping first lets this run on a database that already has a records table
				// without failing.
				db.execSQL("DROP TABLE IF EXISTS " + "records");
				db.execSQL("CREATE TABLE "
						+ "records"
						+ "("
						+ BaseColumns._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "bookitem"
						+ " TEXT,"
						+ "bookitemclass"
						+ " TEXT,"
						+ "chapterpageordinal"
						+ " INTEGER,"
						+ "chapters"
						+ " TEXT,"
						+ "chapterordinal"
						+ " INTEGER"
						+ ");");
			} catch (SQLException e) {
				throw e;
			}
		}

		private final void upgradeToVersion(SQLiteDatabase db, int version) {
			switch (version) {
			// Versions 1 and 2 both rebuild the records table. Creating from scratch therefore
			// makes it twice, and upgrading from version 1 drops and recreates it along with its
			// rows.
			case 1:
			case 2:
				createRecordsTable(db);
				break;
			case 3:
				db.execSQL("CREATE TABLE "
						+ "books"
						+ "("
						+ BaseColumns._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "bookitem"
						+ " TEXT,"
						+ "bookitemclass"
						+ " TEXT"
						+ ");");
				break;
			case 4:
				db.execSQL("CREATE TABLE "
						+ "novelmakes"
						+ "("
						+ BaseColumns._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "bookitem"
						+ " TEXT,"
						+ "bookitemclass"
						+ " TEXT,"
						+ "title"
						+ " TEXT,"
						+ "status"  //网文状态
						+ " INTEGER DEFAULT "+190
						+ ","
						+ "destination"
						+ " TEXT"
						+ ");");
				break;
			// A target version with no step here aborts the open with an exception, so raising the
			// helper's version needs a new case.
			default:
				throw new IllegalStateException("Don't know how to upgrade to " + version);
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A new database walks every step from 0 to 4, creating all three tables in version
			// order.
			onUpgrade(db, 0, 4);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// For example, going from 3 to 4 runs only step 4, which adds novelmakes and leaves
			// records and books intact.
			for (int oldv = oldVersion + 1; oldv <= newVersion; ++oldv) {
				upgradeToVersion(db, oldv);
			}
		}
	}

	/**
	 * Forwards the cross-process calls to the wrapped cursor. The constructor cast needs a cursor
	 * that implements CrossProcessCursor, which SQLiteDatabase query results do.
	 */
	private class CrossProcessCursorWrapper extends CursorWrapper implements CrossProcessCursor {
		private CrossProcessCursor crossProcessCursor;

		public CrossProcessCursorWrapper(Cursor cursor) {
			super(cursor);
			crossProcessCursor = (CrossProcessCursor) cursor;
		}

		@Override
		public void fillWindow(int position, CursorWindow window) {
			crossProcessCursor.fillWindow(position, window);
		}

		@Override
		public CursorWindow getWindow() {
			return crossProcessCursor.getWindow();
		}

		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			return crossProcessCursor.onMove(oldPosition, newPosition);
		}
	}

	/**
	 * Notifies all three URIs whatever changed, so a listener on any table hears about writes to
	 * every table.
	 */
	private void notifyAllUris(Uri uri, int uriFlag) {
		for (Uri uriItem : allUris) {
			getContext().getContentResolver().notifyChange(uriItem, null);
		}
	}

	/**
	 * Only the caller's selection is used; neither the URI nor its code adds a condition.
	 */
	private SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs, int uriFlag) {
		SelectionBuilder builder = new SelectionBuilder();
		builder.addCondition(selection, selectionArgs);
		return builder;
	}

	/**
	 * Stores nextChapterIndex one lower than the reader holds, so 5 is saved as 4; saveBook
	 * applies the same shift. Every call inserts a new bookmark row.
	 */
	public static void addRecord(Context context, NetNovelRead novelRead) {
		ContentValues value = new ContentValues();
		JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(novelRead));
		jsonObject.put("nextChapterIndex", jsonObject.getIntValue("nextChapterIndex") - 1);
		value.put("bookitem", jsonObject.toJSONString());
		value.put("bookitemclass", novelRead.getClass().getName());
		context.getContentResolver().insert(myRecordsUri, value);
	}

	/**
	 * Copies the value only when it is present, so an absent key leaves the column at its default.
	 */
	private static final void copyIntegerValue(String key, ContentValues src, ContentValues dest) {
		Integer value = src.getAsInteger(key);
		if (value != null) {
			dest.put(key, value);
		}
	}

	/**
	 * True as soon as the table has at least one row; the finally block sets the result even if
	 * reading the first column throws.
	 */
	public static boolean hasEntries(Context context, Uri uri) {
		boolean ret = false;
		Cursor cursor = null;
		cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor.moveToNext()) {
			try {
				Log.e("Util_", "=====id:" + cursor.getInt(0));
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				ret = true;
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * An id of -1 means the book is matched by name: an existing shelf row is overwritten,
	 * otherwise a new row is inserted. Either way the id is written back to novelRead, so later
	 * saves go straight to the update branch. Any other id updates that row directly, and nothing
	 * is inserted if that row no longer exists.
	 */
	public static void saveBook(Context context, NetNovelRead novelRead) {
		int id = novelRead.getId();
		JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(novelRead));
		jsonObject.put("nextChapterIndex", jsonObject.getIntValue("nextChapterIndex") - 1);
		String bookitem = jsonObject.toJSONString();

		ContentValues value = new ContentValues();
		value.put("bookitem", bookitem);
		value.put("bookitemclass", novelRead.getClass().getName());
		if (id == -1) {
			// For the bookName 三体 the pattern is %"bookName":"三体"%, the name written with the same
			// JSON escaping as the stored text. It only matches if the stored JSON has exactly that
			// key/value text.
			Cursor best = context.getContentResolver().query(RecordProvider.myBooksUri, new String[]{"_id"}, "bookitem like ?", new String[]{"%\"bookName\":" + JSON.toJSONString(novelRead.getBookName()) + "%"}, null);
			if (best.getCount() > 0) {
				best.moveToFirst();
				// If several rows share the name, the first row the cursor returns is the one
				// updated.
				id = best.getInt(0);
				context.getContentResolver().update(RecordProvider.myBooksUri, value, BaseColumns._ID + "=" + id, null);
			} else {
				Uri uri = context.getContentResolver().insert(RecordProvider.myBooksUri, value);
				// insert returns the table URI with the new row id appended; for example, a URI
				// ending in my_books/12 gives 12.
				id = (int) ContentUris.parseId(uri);
			}
			novelRead.setId(id);
			best.close();
		} else {
			context.getContentResolver().update(RecordProvider.myBooksUri, value, BaseColumns._ID + "=" + id, null);
		}
	}

	private static final void copyStringValue(String key, ContentValues src, ContentValues dest) {
		String value = src.getAsString(key);
		if (value != null) {
			dest.put(key, value);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsAffected;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// An unmatched URI reaches the default branch and throws, unlike insert, which returns
		// null.
		final int uriFlag = sUriMatcher.match(uri);
		SelectionBuilder builder = buildSelection(uri, selection, selectionArgs, uriFlag);
		switch (uriFlag) {
		case RECORDS:
			rowsAffected = db.delete("records", builder.getSelection(), builder.getArgs());
			break;
		case BOOKS:
			rowsAffected = db.delete("books", builder.getSelection(), builder.getArgs());
			break;
		case NOVELMAKES:
			rowsAffected = db.delete("novelmakes", builder.getSelection(), builder.getArgs());
			break;
		default:
			throw new UnsupportedOperationException("Cannot delete URI: " + uri);
		}
		notifyAllUris(uri, uriFlag);
		return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/**
	 * Only the columns listed for each table are copied from values, and any other key is ignored.
	 * A novelmakes row therefore always takes status from its column default.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId;
		Uri resultUri;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		final int uriFlag = sUriMatcher.match(uri);
		switch (uriFlag) {
		case RECORDS:
			ContentValues recordValues = new ContentValues();
			copyStringValue("bookitem", values, recordValues);
			copyStringValue("bookitemclass", values, recordValues);
			copyIntegerValue("chapterpageordinal", values, recordValues);
			copyStringValue("chapters", values, recordValues);
			copyIntegerValue("chapterordinal", values, recordValues);
			// db.insert reports failure as -1, which becomes a null result with no notification.
			if ((rowId = db.insert("records", null, recordValues)) == -1L) {
				return null;
			}
			notifyAllUris(uri, uriFlag);
			resultUri = myRecordsUri;
			break;
		case NOVELMAKES:
			ContentValues novelMakeValues = new ContentValues();
			copyStringValue("bookitem", values, novelMakeValues);
			copyStringValue("bookitemclass", values, novelMakeValues);
			copyStringValue("title", values, novelMakeValues);
			if ((rowId = db.insert("novelmakes", null, novelMakeValues)) == -1L) {
				return null;
			}
			notifyAllUris(uri, uriFlag);
			resultUri = novelMakesUri;
			break;
		case BOOKS:
			ContentValues bookValues = new ContentValues();
			copyStringValue("bookitem", values, bookValues);
			copyStringValue("bookitemclass", values, bookValues);
			if ((rowId = db.insert("books", null, bookValues)) == -1L) {
				return null;
			}
			notifyAllUris(uri, uriFlag);
			resultUri = myBooksUri;
			break;
		default:
			return null;
		}
		// The result is the table URI with the new row id appended.
		return ContentUris.withAppendedId(resultUri, rowId);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		final int uriFlag = sUriMatcher.match(uri);
		// Unknown URIs are rejected here, before any table is chosen.
		if (uriFlag == -1) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SelectionBuilder builder = buildSelection(uri, selection, selectionArgs, uriFlag);
		if (uriFlag == BOOKS) {
			cursor = db.query("books", projection, builder.getSelection(), builder.getArgs(), null, null, sortOrder);
		} else if (uriFlag == RECORDS) {
			cursor = db.query("records", projection, builder.getSelection(), builder.getArgs(), null, null, sortOrder);
		} else if (uriFlag == NOVELMAKES) {
			cursor = db.query("novelmakes", projection, builder.getSelection(), builder.getArgs(), null, null, sortOrder);
		}
		if (cursor != null) {
			// Wrapped so that the result keeps the cross-process cursor methods.
			cursor = new CrossProcessCursorWrapper(cursor);
		}
		if (cursor != null) {
			// Registers the cursor for change notification on the queried URI; since every write
			// notifies all table URIs, any write reaches it.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsAffected;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		final int uriFlag = sUriMatcher.match(uri);
		SelectionBuilder builder = buildSelection(uri, selection, selectionArgs, uriFlag);
		switch (uriFlag) {
		case RECORDS:
			rowsAffected = db.update("records", values, builder.getSelection(), builder.getArgs());
			break;
		case NOVELMAKES:
			rowsAffected = db.update("novelmakes", values, builder.getSelection(), builder.getArgs());
			break;
		case BOOKS:
			rowsAffected = db.update("books", values, builder.getSelection(), builder.getArgs());
			break;
		default:
			throw new UnsupportedOperationException("Cannot update URI: " + uri);
		}
		notifyAllUris(uri, uriFlag);
		return rowsAffected;
	}
}
