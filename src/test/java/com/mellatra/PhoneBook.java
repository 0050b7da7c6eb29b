package com.mellatra;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/** The device's phone book (contacts and their numbers) as the contacts provider serves it, for the tests. */
public class PhoneBook extends ContentProvider {
	private static SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
		return true;
	}

	/** A contact with one number of the type, as a user keeps it. */
	static void add(String name, String number, int type) {
		ContentValues c = new ContentValues();
		c.put(Contacts.DISPLAY_NAME, name);
		c.put(Contacts.HAS_PHONE_NUMBER, 1);
		ContentValues p = new ContentValues();
		p.put(Phone.CONTACT_ID, db.insert("contacts", null, c));
		p.put(Phone.NUMBER, number);
		p.put(Phone.TYPE, type);
		db.insert("phones", null, p);
	}

	private static String table(Uri uri) {
		return uri.getPath().startsWith("/contacts") ? "contacts" : "phones";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(table(uri), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
