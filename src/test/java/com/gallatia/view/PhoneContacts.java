package com.gallatia.view;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Plain stand-in for the phone's own contacts provider (authority com.android.contacts), which
 * Robolectric does not bring: raw contacts and their data rows (name, phone, email) in SQLite, read
 * back through the contacts, phones and emails views as Android names their columns. One contact a
 * raw contact; its display name is the name row's display name, or its given and family names.
 * Only what the app and its tests call.
 */
public class PhoneContacts extends ContentProvider {
	static final int CONTACTS = 1, PHONES = 2, EMAILS = 3, RAW_CONTACTS = 4, DATA = 5;
	final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		uris.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		uris.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		uris.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		uris.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		uris.addURI(ContactsContract.AUTHORITY, "data", DATA);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id,"
				+ " (SELECT COALESCE(data1, TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, ''))) FROM data"
				+ " WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
				+ " AS has_phone_number FROM raw_contacts r");
		for (String[] kind : new String[][] { { "phones", Phone.CONTENT_ITEM_TYPE }, { "emails", Email.CONTENT_ITEM_TYPE } })
			db.execSQL("CREATE VIEW " + kind[0] + " AS SELECT _id, raw_contact_id, raw_contact_id AS contact_id, mimetype,"
					+ " data1, data2, data3 FROM data WHERE mimetype = '" + kind[1] + "'");
		return true;
	}

	String table(Uri uri) {
		switch (uris.match(uri)) {
		case CONTACTS:
			return "contacts";
		case PHONES:
			return "phones";
		case EMAILS:
			return "emails";
		case RAW_CONTACTS:
			return "raw_contacts";
		case DATA:
			return "data";
		default:
			throw new IllegalArgumentException("unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** A raw contact (its values are not kept) or a data row of one. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (!table.equals("raw_contacts") && !table.equals("data"))
			throw new IllegalArgumentException("not insertable " + uri);
		long id = table.equals("raw_contacts") ? db.insert(table, "_id", new ContentValues()) : db.insert(table, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/** Raw contacts, with their data rows. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uris.match(uri) != RAW_CONTACTS)
			throw new IllegalArgumentException("not deletable " + uri);
		db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (selection == null ? "" : " WHERE " + selection) + ")",
				selectionArgs);
		return db.delete("raw_contacts", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
