/*
 * Stands in for the device's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric does not have. Two in-memory SQLite tables hold what the app's contact code
 * uses: raw_contacts (RawContacts.CONTENT_URI: insert, query, delete, a deleted raw contact takes
 * its data rows with it) and data (Data.CONTENT_URI: raw_contact_id, mimetype, data1, data2).
 * applyBatch is ContentProvider's own, back references included. register() installs it under
 * Robolectric.
 */
package com.drarato.mobilesec.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static ContactsProvider register() {
		return Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT)");
		return true;
	}

	/** The table a URI names: raw_contacts or data. */
	private static String table(Uri uri) {
		String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (!table.equals("raw_contacts") && !table.equals("data"))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (table(uri).equals("raw_contacts"))
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
					+ (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
