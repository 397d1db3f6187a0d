/*
 * Stands in for the device's SMS provider (content://sms), which Robolectric does not have. Rows
 * live in an in-memory SQLite table with the provider's columns that the app reads and writes.
 * content://sms holds every message; content://sms/inbox, /sent, /draft and /outbox the messages
 * of type 1, 2, 3 and 4 (an insert there gets that type); a last path segment that is a number
 * names one row. register() installs it under Robolectric.
 */
package com.drarato.mobilesec.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsProvider extends ContentProvider {
	private static final List<String> FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox");

	private SQLiteDatabase db;

	public static SmsProvider register() {
		return Robolectric.buildContentProvider(SmsProvider.class).create("sms").get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
				+ " address TEXT, person INTEGER, date INTEGER, read INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, seen INTEGER DEFAULT 0, body TEXT)");
		return true;
	}

	/** The folder's type of a URI, 0 for the whole table. */
	private static int type(Uri uri) {
		List<String> path = uri.getPathSegments();
		return path.isEmpty() ? 0 : Math.max(FOLDERS.indexOf(path.get(0)), 0);
	}

	/** The rows a URI names: [where, args...], ANDed with the caller's selection. */
	private static String[] scope(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = null;
		if (type(uri) > 0) {
			where = "type = ?";
			args.add(String.valueOf(type(uri)));
		}
		String last = uri.getLastPathSegment();
		if (last != null && TextUtils.isDigitsOnly(last)) {
			where = DatabaseUtils.concatenateWhere(where, "_id = ?");
			args.add(last);
		}
		where = DatabaseUtils.concatenateWhere(where, selection);
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		args.add(0, where);
		return args.toArray(new String[0]);
	}

	private static String[] args(String[] scope) {
		return Arrays.copyOfRange(scope, 1, scope.length);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] scope = scope(uri, selection, selectionArgs);
		return db.query("sms", projection, scope[0], args(scope), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (type(uri) > 0)
			row.put("type", type(uri));
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] scope = scope(uri, selection, selectionArgs);
		return db.update("sms", values, scope[0], args(scope));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] scope = scope(uri, selection, selectionArgs);
		return db.delete("sms", scope[0], args(scope));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
