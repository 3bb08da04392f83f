// Stand-in for the host: the phone's contacts provider (authority com.android.contacts), a plain
// in-memory SQLite store answering the ContactsContract URIs the app queries. Not in the app's
// manifest; tests and the start register it with register() (com.talvaren.host.Host does).
package com.talvaren.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One table of data rows (a phone number, an e-mail, a group membership, a photo, ...), each
 * carrying its contact's id, display name and visibility, a table of groups, and views over them.
 * <ul>
 * <li>insert on Data.CONTENT_URI stores a row as given (raw_contact_id defaults to contact_id);
 * insert on Groups.CONTENT_URI stores a group;</li>
 * <li>Data.CONTENT_URI, Phone.CONTENT_URI (the phone rows), Phone.CONTENT_FILTER_URI/&lt;q&gt;
 * (phone rows with a name word starting with q, or a number holding q's digits; the limit
 * parameter caps the rows), Email.CONTENT_URI (the e-mail rows),
 * PhoneLookup.CONTENT_FILTER_URI/&lt;number&gt; (_id is the contact's), Contacts.CONTENT_URI (photo_id
 * is the contact's newest photo row), Contacts/&lt;id&gt;/photo (that row, its photo in data15) and
 * Groups.CONTENT_SUMMARY_URI (each group with summ_count, its members, and summ_phones, its members
 * with a phone) answer queries with the caller's projection, selection and order;</li>
 * <li>Contacts/&lt;id&gt;/display_photo opens the contact's photo as a file;</li>
 * <li>delete on Contacts/&lt;id&gt; drops the contact's rows, on Phone.CONTENT_URI/&lt;id&gt; that phone
 * row, within the caller's selection.</li>
 * </ul>
 * Like the real provider, cursors are notified on ContactsContract.AUTHORITY_URI.
 */
public class ContactsStore extends ContentProvider {

	private static final String MEMBER_OF_GROUP = "m.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE
			+ "' AND m.data1 = groups._id";

	private SQLiteDatabase mDb;

	/** Registers a fresh, empty store for com.android.contacts. */
	public static ContactsStore register() {
		return Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " contact_id INTEGER, lookup TEXT, mimetype TEXT, display_name TEXT, in_visible_group INTEGER DEFAULT 1,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB, normalized_number TEXT, min_match TEXT)");
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " group_visible INTEGER DEFAULT 1, account_name TEXT, account_type TEXT, sourceid TEXT)");
		mDb.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, MAX(display_name) AS display_name, MAX(lookup) AS lookup,"
				+ " MAX(CASE WHEN mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' THEN _id END) AS photo_id,"
				+ " MAX(in_visible_group) AS in_visible_group,"
				+ " MAX(mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM data GROUP BY contact_id");
		mDb.execSQL("CREATE VIEW phone_lookup AS SELECT data.contact_id AS _id, data.display_name,"
				+ " contacts.photo_id, data.in_visible_group, data1 AS number, data2 AS type, data3 AS label, min_match"
				+ " FROM data JOIN contacts ON contacts._id = data.contact_id"
				+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		mDb.execSQL("CREATE VIEW groups_summary AS SELECT groups.*,"
				+ " (SELECT COUNT(DISTINCT contact_id) FROM data m WHERE " + MEMBER_OF_GROUP + ") AS summ_count,"
				+ " (SELECT COUNT(DISTINCT contact_id) FROM data m WHERE " + MEMBER_OF_GROUP
				+ " AND EXISTS (SELECT 1 FROM data p WHERE p.contact_id = m.contact_id"
				+ " AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')) AS summ_phones FROM groups");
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
		} else if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
			// The photo row is the contact's photo_id, as on the real provider.
			where = "_id = (SELECT photo_id FROM contacts WHERE _id = ?)";
			args.add(path.get(1));
		} else if (path.equals(Arrays.asList("groups_summary"))) {
			table = "groups_summary";
		} else if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
			// Numbers match as the real lookup matches them, by their last digits.
			table = "phone_lookup";
			where = "min_match = ?";
			args.add(PhoneNumberUtils.toCallerIDMinMatch(path.get(1)));
		} else if (path.equals(Arrays.asList("data", "emails"))) {
			where = "mimetype = ?";
			args.add(Email.CONTENT_ITEM_TYPE);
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
		Cursor c = mDb.query(table, projection, where, args.toArray(new String[args.size()]), null, null, sortOrder,
				uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if (uri.equals(ContactsContract.Groups.CONTENT_URI)) {
			id = mDb.insertOrThrow("groups", null, values);
		} else if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
			ContentValues row = new ContentValues(values);
			if (!row.containsKey("raw_contact_id"))
				row.put("raw_contact_id", row.getAsLong("contact_id"));
			if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype")) && row.getAsString("data1") != null) {
				row.put("normalized_number", row.getAsString("data1").replaceAll("[^0-9]", ""));
				row.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(row.getAsString("data1")));
			}
			id = mDb.insertOrThrow("data", null, row);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		String where;
		List<String> args = new ArrayList<String>();
		args.add(uri.getLastPathSegment());
		if (path.size() == 2 && path.get(0).equals("contacts")) {
			where = "contact_id = ?";
		} else if (path.size() == 3 && path.get(0).equals("data") && path.get(1).equals("phones")) {
			where = "_id = ? AND mimetype = ?";
			args.add(Phone.CONTENT_ITEM_TYPE);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selection != null) {
			where += " AND (" + selection + ")";
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
		}
		int count = mDb.delete("data", where, args.toArray(new String[args.size()]));
		if (count > 0)
			notifyChange();
		return count;
	}

	/**
	 * Contacts/&lt;id&gt;/display_photo: the contact's photo, read from a file as the real provider
	 * keeps its display photos; FileNotFoundException when it has none.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		if (path.size() != 3 || !path.get(0).equals("contacts") || !path.get(2).equals(Contacts.Photo.DISPLAY_PHOTO))
			throw new FileNotFoundException(uri.toString());
		Cursor c = query(Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(path.get(1))),
				Contacts.Photo.CONTENT_DIRECTORY), new String[] { Contacts.Photo.PHOTO }, null, null, null);
		try {
			if (!c.moveToFirst() || c.isNull(0))
				throw new FileNotFoundException(uri.toString());
			File file = new File(getContext().getCacheDir(), "display_photo_" + path.get(1));
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(c.getBlob(0));
			} finally {
				out.close();
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		} finally {
			c.close();
		}
	}

	/**
	 * On a phone a change to the authority reaches every observer under it; Robolectric's resolver
	 * only tells observers of that very URI or of its parents, so the contacts URI the app observes
	 * is told too.
	 */
	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
