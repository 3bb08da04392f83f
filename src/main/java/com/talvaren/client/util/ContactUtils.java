/*
 * Static helpers around the Android contacts provider: they look up a contact by phone address,
 * build a plain-text card of a contact's name, numbers and emails, open the system insert-or-edit
 * contact screen, load contact photos, delete contacts or single phone rows, and join contact
 * names for display. No state is shared between calls; every provider query that opens a cursor
 * closes it in a finally block, whether or not the query fails.
 */
package com.talvaren.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.talvaren.client.BugsenseTracking;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.R;
import com.talvaren.client.entity.Contact;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.ui.fragment.HolaListFragment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;

public class ContactUtils {
	private static final String TAG = ContactUtils.class.getSimpleName();

	/**
	 * Sort order for phone contact queries: display name ascending, compared with the device
	 * locale's collation rather than raw byte order.
	 */
	public static final String DEFAULT_CONTACT_PHONE_SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

	public static final Uri PHONE_CONTACTS_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	public static final Uri PHONE_CONTACTS_FILTER_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;

	/**
	 * Column set for queries against the phone data rows: the row id, the owning contact's id and
	 * name, its visibility flag, and the number with its label and type.
	 */
	public static final String[] PHONE_CONTACTS_PROJECTION = { ContactsContract.CommonDataKinds.Phone._ID,
			ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP, ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.TYPE };

	/**
	 * Fetches and returns a PhoneContact for a given address (contains name and number if exists).<br>
	 * null is returned if not exists
	 * 
	 * @param cr
	 * @param address
	 * @return PhoneContact for the given address - null if not exists.
	 */
	public static PhoneContact addressToContact(ContentResolver cr, String address) {
		return addressToContact(cr, address, false);
	}

	/**
	 * With alwaysReturn true the result is never null. An empty address gives a contact built from
	 * "", and no match or any query error gives a contact holding only the raw address. With
	 * alwaysReturn false, all three cases give null.
	 */
	public static PhoneContact addressToContact(ContentResolver cr, String address, boolean alwaysReturn) {
		PhoneContact ret = null;
		if (TextUtils.isEmpty(address)) {
			ret = alwaysReturn ? (new PhoneContact("")) /* empty contact */: null;
		} else {
			// PhoneLookup matches the address as a phone number rather than by exact text;
			// Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
			String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts._ID, };
			Cursor cur = null;
			try {
				// "LIMIT 1" rides on the sort order argument so the provider returns at most one
				// row; when several contacts share a number, the alphabetically first name wins.
				cur = cr.query(uri, projection, null, null,
						ContactsContract.Contacts.DISPLAY_NAME + " ASC LIMIT 1");
				if (cur != null && cur.moveToFirst()) {
					int colDisplayName = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					int colID = cur.getColumnIndex(ContactsContract.Contacts._ID);
					String disp_name = cur.getString(colDisplayName);
					long contactID = cur.getLong(colID);

					ret = new PhoneContact(disp_name, Long.valueOf(contactID), address);
				} else {
					ret = alwaysReturn ? (new PhoneContact(address)) /* empty contact */: null;
				}
			} catch (Exception e) {
				// A failed query is treated exactly like a missing match, so callers cannot tell
				// the two apart.
				ret = alwaysReturn ? (new PhoneContact(address)) /* empty contact */: null;
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}

		return ret;
	}

	/**
	 * Returns null when pc is null or has no linked Contact; otherwise returns lines joined by
	 * "\n": the display name if not empty, then each phone number, then each email. For example, a
	 * contact named Ann with two distinct numbers yields three lines.
	 */
	public static String getContactsContactCard(PhoneContact pc, Context c) {
		if (pc == null) {
			return null;
		}

		Contact contact = pc.getContact();
		if (contact == null) {
			return null;
		}

		StringBuilder contactDetails = new StringBuilder();
		long contactID = contact.getContactID();
		ContentResolver cr = c.getContentResolver();
		String disp = contact.getDisplayName();

		ArrayList<String> data = new ArrayList<String>();

		if (!TextUtils.isEmpty(disp)) {
			data.add(disp);
		}

		Cursor cur = null;
		Cursor cur2 = null;
		try {
			// The numeric contact id is concatenated straight into the selection, so no selection
			// arguments are needed.
			cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				String mobile = cur.getString(0);
				if (mobile != null && !mobile.equalsIgnoreCase("")) {
					// data.contains drops a value already collected, so a number listed twice, or
					// equal to the display name, appears once.
					if (!data.contains(mobile)) {
						data.add(mobile);
					}

				}
				cur.moveToNext();
			}

			// Emails use a second cursor so that both cursors can be closed independently in the
			// finally block.
			cur2 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "
					+ contactID, null, null);
			cur2.moveToFirst();
			while (!cur2.isAfterLast()) {
				String email = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if (!data.contains(email)) {
					data.add(email);
				}
				cur2.moveToNext();
			}

		} catch (Exception e) {
			// On any failure, including a null cursor, the error is logged and the card is still
			// built from whatever was collected before it.
			BugsenseTracking.log(c, "Error while getting Contact Card", e.getMessage(), e);

		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
			if (cur2 != null && !cur2.isClosed()) {
				cur2.close();
			}
		}

		for (String d : data) {
			if (contactDetails.length() != 0) {
				contactDetails.append("\n");
			}

			contactDetails.append(d);
		}

		return contactDetails.toString();

	}

	/**
	 * Opens the contact insert/edit screen for the given address.
	 * 
	 * @param parent
	 * @param msisdn
	 */
	public static void addContact(HolaBaseActivity parent, String msisdn) {
		addContact(parent, msisdn, -1);
	}

	/**
	 * A requestCode of -1 means a plain launch with no result expected; any other value starts the
	 * screen for a result with that code. The phone number is prefilled, and the user can either
	 * attach it to an existing contact or create a new one.
	 */
	public static void addContact(HolaBaseActivity parent, String msisdn, int requestCode) {
		HolaTrack.trackUiEvent(parent.getApplicationContext(), "add contact");

		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, msisdn);

		if (requestCode != -1) {
			Utils.openIntentForResult(parent, intent, requestCode);
		} else {
			Utils.openIntent(parent, intent);
		}
	}

	/**
	 * Same as the activity variant, but the result is routed through the fragment. The fragment
	 * must be attached, because its activity supplies the context.
	 */
	public static void addContact(HolaFragment parent, String msisdn, int requestCode) {
		Context c = parent.getActivity();
		HolaTrack.trackUiEvent(c.getApplicationContext(), "add contact");

		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, msisdn);

		if (requestCode != -1) {
			Utils.openIntentForResult(parent, intent, requestCode);
		} else {
			Utils.openIntent(c, intent);
		}
	}

	/**
	 * List-fragment counterpart of the method above, with the same -1 rule for requestCode.
	 */
	public static void addContact(HolaListFragment parent, String msisdn, int requestCode) {
		Context c = parent.getActivity();
		HolaTrack.trackUiEvent(c.getApplicationContext(), "add contact");

		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, msisdn);

		if (requestCode != -1) {
			Utils.openIntentForResult(parent, intent, requestCode);
		} else {
			Utils.openIntent(c, intent);
		}
	}

	/**
	 * Returns null if no photo could be decoded. On Ice Cream Sandwich and later, the full display
	 * photo is tried first; the stored thumbnail bytes are the fallback on older devices or when
	 * that decode returns null. Each decoder call receives two freshly opened streams of the same
	 * photo.
	 */
	public static Bitmap getContactThumbnail(Long contactID, ContentResolver contentResolver, int imageWidth, int imageHeight) {
		Bitmap bitmap = null;

		if (DeviceUtils.hasIceCreamSandwich()) {
			FileInputStream fstream1 = (FileInputStream) ImageUtils.openDisplayPhoto(contactID, contentResolver);
			FileInputStream fstream2 = (FileInputStream) ImageUtils.openDisplayPhoto(contactID, contentResolver);

			bitmap = ImageResizer.decodeSampledBitmapFromAssetFileInputStream(fstream1, fstream2, imageWidth, imageHeight);
		}

		if (bitmap == null) {
			final ByteArrayInputStream stream1 = (ByteArrayInputStream) ImageUtils.openPhoto(contactID, contentResolver);
			final ByteArrayInputStream stream2 = (ByteArrayInputStream) ImageUtils.openPhoto(contactID, contentResolver);

			bitmap = ImageResizer.decodeSampledBitmapFromByteArrayInputStream(stream1, stream2, imageWidth, imageHeight);
		}
		return bitmap;
	}

	/**
	 * Deletes a Contact according to input ID.
	 * 
	 * @param c
	 * @param contactId
	 * @return true if deleted successfully, false otherwise.
	 */
	public static boolean deleteContact(Context c, long contactId) {
		ContentResolver cr = c.getContentResolver();
		// Deleting through the contact's own URI removes that contact. The result is true only
		// when the provider reports at least one deleted row.
		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
		final int intDel = cr.delete(contactUri, null, null);

		return (intDel > 0);
	}

	/**
	 * Deletes a phone from a Contact, according to the given Contact ID, and
	 * phone ID.
	 * 
	 * @param c
	 * @param contactID
	 * @param phoneID
	 * @return true if deleted successfully, false otherwise.
	 */
	public static boolean deleteContactPhone(Context c, long contactID, long phoneID) {
		// The phone row is addressed by its id in the URI, and the selection adds that it must
		// belong to contactID, so a mismatched pair deletes nothing and returns false.
		final String strDeleWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?  ";
		final String[] strDelArgs = new String[] { String.valueOf(contactID) };
		ContentResolver cr = c.getContentResolver();
		Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(phoneID));
		final int intDel = cr.delete(contactUri, strDeleWhere, strDelArgs);

		return (intDel > 0);

	}

	/**
	 * Names are joined as "A, B, " and the trailing two characters are then cut off. For example,
	 * Ann and Bo give "Ann, Bo". An empty collection gives the localized anonymous label instead.
	 */
	public static String toStringCommaSeperatedName(Context c, Collection<PhoneContact> contacts) {
		StringBuilder tmp = new StringBuilder();

		for (PhoneContact con : contacts) {
			tmp.append(con.getDisplayName());
			tmp.append(", ");
		}

		if (tmp.length() > 0) {
			// Remove extra ", "
			return tmp.substring(0, tmp.length() - 2);
		} else {
			// Anonymous "contact"
			return c.getString(R.string.anonymous);
		}
	}
}
