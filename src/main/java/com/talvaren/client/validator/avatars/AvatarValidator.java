/*
 * Builds the two lists of contact avatars that the validator compares. getNewValues reads each
 * phone-number row from the contacts provider, keeps one entry per contact id, and reduces that
 * contact's thumbnail to a pixel array through ImageUtils. getPreviousValues reads stored rows
 * from the local avatarPixels table and decodes their comma-separated pixel strings. Contacts with
 * no readable thumbnail are left out of the new list. Each method closes its cursor in finally and
 * returns null when its source yields no cursor or database.
 */
package com.talvaren.client.validator.avatars;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.util.ImageUtils;
import com.talvaren.client.validator.AbstractValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AvatarValidator extends AbstractValidator {

	/**
	 * Selects Data rows of the phone MIME type, so a contact with several numbers appears once per
	 * number and has to be de-duplicated by the caller.
	 */
	private static class AvatarQuery {

		/**
		 * Index 0 matches Data.CONTACT_ID, the first column of PROJECTION.
		 */
		static final int CONTACT_ID = 0;

		/** The default sort order for this table */
		public static final String SORT_ORDER = Data.CONTACT_ID + " ASC";

		static Uri CONTENT_URI = Data.CONTENT_URI;
		static String[] PROJECTION = { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.LOOKUP_KEY };
		static String SELECTION = Data.MIMETYPE + "=?";
		static String[] SELECT_ARGS = { Phone.CONTENT_ITEM_TYPE };

	}

	private static class PreviousQuery {
		/** The default sort order for this table */
		public static final String SORT_ORDER = "_id ASC";

		/**
		 * These indexes follow the order of PROJECTION, so changing PROJECTION means updating
		 * them.
		 */
		static final int CONTACT_ID = 0;
		static final int PIXELS = CONTACT_ID + 1;

		static String[] PROJECTION = { "_id", "pixels" };

		public static final String SELECTION = "upload_state = ? AND change_state != ?";

		public static final String[] SELECT_ARGS = { String.valueOf(1), String.valueOf(2) };
	}

	private Context mContext;

	public AvatarValidator(Context context) {
		mContext = context;
	}

	@Override
	public List<Validatable> getNewValues() {
		Cursor cur = null;
		List<Validatable> values = null;

		try {
			cur = mContext.getContentResolver().query(AvatarQuery.CONTENT_URI, AvatarQuery.PROJECTION,
					AvatarQuery.SELECTION, AvatarQuery.SELECT_ARGS, AvatarQuery.SORT_ORDER);

			if (cur == null) {
				return null;
			}

			values = new ArrayList<Validatable>();

			Set<Long> contacts = new HashSet<Long>(); // even though we sort the query by contact id, we still need to test
			// that because contacts may have, by example, 2 mobile numbers

			while (cur.moveToNext()) {
				Long contactId = cur.getLong(AvatarQuery.CONTACT_ID);

				if (contacts.contains(contactId)) {
					continue;
				}

				// Pixels start as null and are set only when a thumbnail is found.
				AvatarContact contact = new AvatarContact(contactId, null);
				try {
					Bitmap raw = contact.getThumbnailBitmap(mContext.getContentResolver());

					if (raw != null) {
						contact.setPixels(ImageUtils.getMostValuablePixels(raw));
						// The bitmap is recycled only after its pixels have been extracted,
						// because nothing uses it afterwards.
						raw.recycle();

						values.add(contact);
					}
				} catch (Exception e) {
					Log.w("AvatarValidator", "Could not read thumbnail of contact " + contactId, e);
				}

				// The id is recorded even when the thumbnail was missing or failed to load, so
				// later rows for the same contact are skipped without a retry.
				contacts.add(Long.valueOf(contactId));
			}
		} catch (Exception e) {
		} finally {
			// Any exception from the query or the loop is swallowed, and the list gathered up to
			// that point is returned.
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return values;
	}

	@Override
	public List<Validatable> getPreviousValues() {
		SQLiteDatabase db = HolaDBHelper.getHelper(mContext).getDB();

		if (db == null) {
			return null;
		}

		Cursor cur = null;
		List<Validatable> values = null;

		try {
			cur = db.query("avatarPixels", PreviousQuery.PROJECTION, PreviousQuery.SELECTION,
					PreviousQuery.SELECT_ARGS, null, null, PreviousQuery.SORT_ORDER);

			if (cur == null) {
				return null;
			}

			values = new ArrayList<Validatable>();

			while (cur.moveToNext()) {
				long contactId = cur.getLong(PreviousQuery.CONTACT_ID);

				String encodedPixels = cur.getString(PreviousQuery.PIXELS);
				int[] pixels = getPixelsFromString(encodedPixels);

				values.add(new AvatarContact(contactId, pixels));
			}
		} catch (Exception e) {
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return values;
	}

	/**
	 * Null or empty input gives an empty array, and "10,20,30" gives {10, 20, 30}. A part that is
	 * not a number throws NumberFormatException, which the catch in getPreviousValues absorbs,
	 * ending the read early.
	 */
	private int[] getPixelsFromString(String commaSeparatedValue) {
		if (TextUtils.isEmpty(commaSeparatedValue)) {
			return new int[0];
		}

		String[] splitted = commaSeparatedValue.split(",");
		int[] pixels = new int[splitted.length];
		for (int i = 0, length = pixels.length; i < length; i++) {
			pixels[i] = Integer.valueOf(splitted[i]);
		}

		return pixels;
	}
}
