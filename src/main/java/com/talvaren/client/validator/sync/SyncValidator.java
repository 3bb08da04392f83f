/*
 * Supplies the SMS sync check. getNewValues lists every non-draft message in the device SMS
 * provider as a ValidatableWebMessage with no server id. getPreviousValues lists the rows recorded
 * in the local synced_sms table together with their server ids. onModified records both sides of
 * each changed pair through addChange. Both lists are ordered by ascending device message id,
 * which is also the unique id of ValidatableWebMessage.
 */
package com.talvaren.client.validator.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.validator.AbstractValidator;

import java.util.ArrayList;
import java.util.List;

public class SyncValidator extends AbstractValidator {
	/**
	 * Holds the application context rather than the one passed in.
	 */
	private Context mContext;

	private static class NewValues {
		public static final Uri CONTENT_URI = TelephonyWrapper.Sms.CONTENT_URI;
		public static final String SORT_ORDER = BaseColumns._ID + " ASC";

		public static final String[] PROJECTION = { BaseColumns._ID, TelephonyWrapper.Sms.THREAD_ID,
				TelephonyWrapper.Sms.DATE, };

		/**
		 * Drafts are excluded, so only messages of other types are compared.
		 */
		public static final String SELECTION = TelephonyWrapper.Sms.TYPE + " != ?";
		public static final String[] SELECT_ARGS = { String.valueOf(TelephonyWrapper.Sms.MESSAGE_TYPE_DRAFT) };

		/**
		 * The indexes follow the order of PROJECTION.
		 */
		public static final int INDEX_ID = 0;
		public static final int INDEX_THREADID = INDEX_ID + 1;
		public static final int INDEX_TIMESTAMP = INDEX_THREADID + 1;
	}

	private static class SyncedMessageQuery {
		private static final String SORT_ORDER = "device_sms_id ASC";

		private static String[] PROJECTION = { "device_sms_id",
				"server_sms_id", "device_threadID",
				"sms_timestamp", };

		/**
		 * Null selection and arguments read every synced row.
		 */
		public static final String SELECTION = null;
		public static final String[] SELECT_ARGS = null;

		public static final int INDEX_DEVICE_ID = 0;
		public static final int INDEX_WEB_ID = INDEX_DEVICE_ID + 1;
		public static final int INDEX_THREADID = INDEX_WEB_ID + 1;
		public static final int INDEX_TIMESTAMP = INDEX_THREADID + 1;
	}

	public SyncValidator(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public List<Validatable> getNewValues() {
		Cursor cur = null;
		List<Validatable> values = null;
		try {
			cur = mContext.getContentResolver().query(NewValues.CONTENT_URI, NewValues.PROJECTION,
					NewValues.SELECTION, NewValues.SELECT_ARGS, NewValues.SORT_ORDER);

			// The list exists before the loop; a failure while reading discards it and
			// returns null.
			values = new ArrayList<Validatable>();

			while (cur.moveToNext()) {
				long deviceId = cur.getLong(NewValues.INDEX_ID);

				long threadId = cur.getLong(NewValues.INDEX_THREADID);
				long timestamp = cur.getLong(NewValues.INDEX_TIMESTAMP);

				// The three-argument constructor leaves the server id at -1.
				values.add(new ValidatableWebMessage(threadId, deviceId, timestamp));
			}
		} catch (Exception e) {
			values = null;
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return values;
	}

	@Override
	public List<Validatable> getPreviousValues() {
		SQLiteDatabase db = HolaDBHelper.getHelper(mContext).getDB();

		Cursor cur = null;
		List<Validatable> values = null;

		try {
			cur = db.query("synced_sms", SyncedMessageQuery.PROJECTION, SyncedMessageQuery.SELECTION,
					SyncedMessageQuery.SELECT_ARGS, null, null, SyncedMessageQuery.SORT_ORDER);

			// Unlike getNewValues, an exception here keeps the rows read so far instead of
			// discarding them.
			values = new ArrayList<Validatable>();

			while (cur.moveToNext()) {
				long webId = cur.getLong(SyncedMessageQuery.INDEX_WEB_ID);
				long deviceId = cur.getLong(SyncedMessageQuery.INDEX_DEVICE_ID);

				long threadId = cur.getLong(SyncedMessageQuery.INDEX_THREADID);
				long timestamp = cur.getLong(SyncedMessageQuery.INDEX_TIMESTAMP);

				// The argument order (server, thread, device, timestamp) must match the
				// four-argument constructor, whose parameters are all longs, so a swap would not
				// be caught at compile time.
				values.add(new ValidatableWebMessage(webId, threadId, deviceId, timestamp));
			}
		} catch (Exception e) {
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return values;
	}

	@Override
	protected boolean onModified(Validatable newValue, Validatable oldValue) {
		// The new value is recorded under 1 and the old value under 2. Returning true reports the
		// pair as handled.
		addChange(newValue, 1);
		addChange(oldValue, 2);

		return true;
	}
}
