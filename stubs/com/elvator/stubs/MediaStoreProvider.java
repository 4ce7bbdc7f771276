// Stands in for Android's media provider (authority "media", MediaStore): its rows of files by path.
package com.elvator.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 媒体库的替身：各集合（files、audio/media、images/media…）同用一张 files 表（_id, _data, _size, _display_name），
 * 行 URI 为 集合/<id>；openFile 按行的 _data 打开文件。
 */
public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// Rows live in an in-memory database and all collections share one table, so images/media
		// also lists audio rows; Android's media provider keeps rows across restarts and limits
		// each collection to its media type.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, _display_name TEXT)");
		return true;
	}

	private static String where(Uri uri, String selection) {
		return idOf(uri) == null ? selection : "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		String id = idOf(uri);
		if (id == null) return selectionArgs;
		String[] all = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		all[0] = id;
		if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
		return all;
	}

	private static String idOf(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// 名称和大小取自 _data 所指的文件
		if (values.containsKey("_data") && !values.containsKey("_display_name")) {
			File f = new File(values.getAsString("_data"));
			values.put("_display_name", f.getName());
			values.put("_size", f.length());
		}
		long id = db.insert("files", null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("files", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Android's media provider allows updates; this stub always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] {"_data"}, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
