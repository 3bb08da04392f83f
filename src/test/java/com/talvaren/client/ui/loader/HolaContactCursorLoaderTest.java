package com.talvaren.client.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.host.ContactsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app-users list keeps only the registered numbers, the bulk invite list only the
 * others, in the contact list's order and with the positioning its alphabet index uses.
 */
@RunWith(RobolectricTestRunner.class)
public class HolaContactCursorLoaderTest {

	// As ContactListFragment queries them.
	private static final String SELECTION = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
			+ ContactsContract.Contacts.DISPLAY_NAME + " != '' )  AND ("
			+ ContactsContract.Contacts.IN_VISIBLE_GROUP + " > -1 ) )";
	private static final String SORT = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

	@Test
	public void appUsersKeepOnlyRegisteredNumbers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ContactsStore.register();
		addPhone(context, 1, "Carl", "+1 555 010 0003");
		addPhone(context, 2, "Anna", "+1 555 010 0001");
		addPhone(context, 3, "Bob", "+1 555 010 0002");
		// The start fills the cache in the background; let that end before adding to it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("RegisteredNumbersCache.refresh"))
				t.join(5000);
		}
		RegisteredNumbersCache.getInstance().addNumber("5550100001");
		RegisteredNumbersCache.getInstance().addNumber("+1 (555) 010-0003");

		Cursor users = new HolaContactCursorLoader(context, ContactUtils.PHONE_CONTACTS_URI,
				ContactUtils.PHONE_CONTACTS_PROJECTION, SELECTION, null, SORT).loadInBackground();
		assertEquals("Anna,Carl", names(users));
		assertTrue(users.moveToLast());
		assertEquals("Carl", users.getString(users.getColumnIndex(Phone.DISPLAY_NAME)));
		assertTrue(users.moveToPrevious() && users.isFirst());
		assertFalse(users.moveToPosition(2));
		assertTrue(users.isAfterLast());
		users.close();

		Cursor others = new NonHolaContactCursorLoader(context, ContactUtils.PHONE_CONTACTS_URI,
				ContactUtils.PHONE_CONTACTS_PROJECTION, SELECTION, null, SORT).loadInBackground();
		assertEquals("Bob", names(others));
		others.close();
	}

	private static String names(Cursor cursor) {
		StringBuilder names = new StringBuilder();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			names.append(names.length() == 0 ? "" : ",").append(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
		}
		return names.toString();
	}

	private static void addPhone(Context context, long contactId, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, contactId);
		values.put(ContactsContract.Data.DISPLAY_NAME, name);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}
}
