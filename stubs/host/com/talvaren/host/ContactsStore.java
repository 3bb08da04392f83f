// Stand-in for the host: the phone's contacts provider (authority com.android.contacts), a plain
// in-memory SQLite store answering the ContactsContract URIs the app queries. Not in the app's
// manifest; tests and the start register it with register().
package com.talvaren.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One table of data rows (a phone number, an e-mail, ...), each carrying its contact's id, display
 * name and visibility, and a contacts view over them.
 * <ul>
 * <li>insert on Data.CONTENT_URI stores a row as given (raw_contact_id defaults to contact_id);</li>
 * <li>Data.CONTENT_URI, Phone.CONTENT_URI (the phone rows), Phone.CONTENT_FILTER_URI/&lt;q&gt;
 * (phone rows with a name word starting with q, or a number holding q's digits),
 * PhoneLookup.CONTENT_FILTER_URI/&lt;number&gt; (_id is the contact's) and Contacts.CONTENT_URI
 * answer queries with the caller's projection, selection and order.</li>
 * </ul>
 * Like the real provider, cursors are notified on ContactsContract.AUTHORITY_URI.
 */
public class ContactsStore extends ContentProvider {

	private SQLiteDatabase mDb;

	/** Registers a fresh, empty store for com.android.contacts. */
	public static ContactsStore register() {
		return Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " contact_id INTEGER, mimetype TEXT, display_name TEXT, in_visible_group INTEGER DEFAULT 1,"
				+ " photo_id INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, normalized_number TEXT, min_match TEXT)");
		mDb.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, photo_id,"
				+ " MAX(in_visible_group) AS in_visible_group,"
				+ " MAX(mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM data GROUP BY contact_id");
		mDb.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, photo_id, in_visible_group,"
				+ " data1 AS number, data2 AS type, data3 AS label, min_match FROM data"
				+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = "data";
		String where = null;
		List<String> args = new ArrayList<String>();
		if (path.equals(Arrays.asList("contacts"))) {
			table = "contacts";
		} else if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
			// Numbers match as the real lookup matches them, by their last digits.
			table = "phone_lookup";
			where = "min_match = ?";
			args.add(PhoneNumberUtils.toCallerIDMinMatch(path.get(1)));
		} else if (path.size() >= 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
			where = "mimetype = ?";
			args.add(Phone.CONTENT_ITEM_TYPE);
			if (path.size() == 4 && path.get(2).equals("filter")) {
				// The filter's punctuation is dropped, as the real provider's name tokens drop it.
				String filter = path.get(3).replaceAll("[^\\p{L}\\p{N}\\s]", "").trim();
				String digits = filter.replaceAll("[^0-9]", "");
				where += " AND (display_name LIKE ? OR display_name LIKE ?"
						+ (digits.length() > 0 ? " OR normalized_number LIKE ?)" : ")");
				args.add(filter + "%");
				args.add("% " + filter + "%");
				if (digits.length() > 0)
					args.add("%" + digits + "%");
			} else if (path.size() != 2) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} else if (!path.equals(Arrays.asList("data"))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selection != null) {
			where = where == null ? selection : where + " AND (" + selection + ")";
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
		}
		Cursor c = mDb.query(table, projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!uri.equals(ContactsContract.Data.CONTENT_URI))
			throw new IllegalArgumentException("Unknown URI " + uri);
		ContentValues row = new ContentValues(values);
		if (!row.containsKey("raw_contact_id"))
			row.put("raw_contact_id", row.getAsLong("contact_id"));
		if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype")) && row.getAsString("data1") != null) {
			row.put("normalized_number", row.getAsString("data1").replaceAll("[^0-9]", ""));
			row.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(row.getAsString("data1")));
		}
		long id = mDb.insertOrThrow("data", null, row);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
