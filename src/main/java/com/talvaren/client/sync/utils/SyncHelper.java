/*
 * Builds sync requests by reading rows from the device SMS content provider and turning them into
 * WebMessages. appendNewerMessages takes messages newer than the latest handled date.
 * performHardSync runs a SyncValidator, queues server-side deletions, re-adds device messages the
 * validator reports as added, and then checks the unread list. The two appendUpdated methods add
 * messages flagged as updated in the local database. Every provider query uses SyncQuery's
 * projection and column indexes, so constructWebMessage can read a row from any of these cursors,
 * and each limit is the request's SMS limit minus its current message count.
 */
package com.talvaren.client.sync.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.talvaren.client.Prefs;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.sync.SyncRequest;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.DatabaseUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.validator.ValidationChange;
import com.talvaren.client.validator.sync.SyncValidator;
import com.talvaren.client.validator.sync.ValidatableWebMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SyncHelper {

	private static final String TAG = "Sync/SyncRequestHelper";
	private static final boolean DEBUG = false;

	/**
	 * Tolerance in milliseconds used when matching message dates.
	 */
	public static final long TIME_DIFFERENCE = 1000;

	/**
	 * Projection used only by checkForUnreadMessages, which needs just the row id; INDEX_ID is
	 * that column's position.
	 */
	private static class UnreadQuery {
		private static final String[] PROJECTION = new String[] { "_id" };

		private static final int INDEX_ID = 0;
	}

	/**
	 * Appends the newly received messages to the provided SyncRequest.
	 */
	public static void appendNewerMessages(Context context, SyncRequest request) {

		// The latest date already handled by an earlier sync, taken from the local database.
		long fromDate = HolaDBHelper.getHelper(context).getLatestHandledDate(
				context);

		// When a date is recorded, adding one makes the ">=" selection skip the row at exactly
		// that date. For example, 5000 becomes DATE >= 5001. A zero date is left as is, so every
		// non-draft message qualifies.
		if (fromDate != 0)
			fromDate++;

		String selection = TelephonyWrapper.Sms.DATE + ">= ? AND "
				+ TelephonyWrapper.Sms.TYPE + " != ?";
		String[] selectionArgs = new String[] { String.valueOf(fromDate),
				String.valueOf(TelephonyWrapper.Sms.MESSAGE_TYPE_DRAFT) };

		// LIMIT is appended to the sort-order argument and equals the room left in the request.
		// For example, an SMS limit of 200 with 150 messages already added gives "date ASC LIMIT
		// 50".
		String limit = SyncQuery.SORT_ORDER
				+ " LIMIT "
				+ (request.getSMSLimitOff() - request.getTotalMessageCount());

		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(SyncQuery.CONTENT_URI,
					SyncQuery.PROJECTION, selection, selectionArgs, limit);

			if (cur == null)
				return;

			// Note that newer messages will be later in the list
			while (cur.moveToNext()) {
				long ID = cur.getLong(SyncQuery.INDEX_ID);

				// Rows already present in the request are skipped, so a message added by another
				// pass in the same request is not added twice.
				if (!request.containsSyncedMessage(ID)) {
					WebMessage message = constructWebMessage(context, cur);
					request.addMessage(message);
				}
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, and the request keeps whatever messages were
			// added before the failure.
			Logger.log(e);
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
	}

	/**
	 * Reads the cursor's current row by SyncQuery's indexes. The cursor must be positioned on a
	 * row and must have been queried with SyncQuery.PROJECTION.
	 */
	public static WebMessage constructWebMessage(Context context, Cursor cur) {

		long deviceID = cur.getLong(SyncQuery.INDEX_ID);
		long threadID = cur.getLong(SyncQuery.INDEX_THREAD_ID);
		long date = cur.getLong(SyncQuery.INDEX_DATE);
		String body = cur.getString(SyncQuery.INDEX_BODY);
		int type = cur.getInt(SyncQuery.INDEX_TYPE);
		int status = cur.getInt(SyncQuery.INDEX_STATUS);
		int read = cur.getInt(SyncQuery.INDEX_READ);
		String address = cur.getString(SyncQuery.INDEX_ADDRESS);

		WebMessage message = WebMessage.buildDeviceMessage(context, deviceID,
				threadID, date, address, body, type, status, read);

		// Column 8 exists only in the projection built when date_sent is supported, so it is read
		// only in that case.
		if (TelephonyWrapper.Compatibility.supportsDateSent()) {
			long dateSent = cur.getLong(SyncQuery.INDEX_DATE_SENT);
			message.setDateSent(dateSent);
		}

		return message;
	}

	/**
	 * Performs a hard sync on the given SyncRequest, checking for messages that
	 * had changed. This procedure will perform the following operations: <br>
	 * <br>
	 * 1. Constructing a standard sync diff.<br>
	 * 2. Determine if new messages have to be added.<br>
	 * 3. Delete the appropriate extra messages<br>
	 * 4. Check the unread messages for changes.
	 */
	public static void performHardSync(Context context, SyncRequest request) {
		// startValidation must run before containsModifications and getModifications are queried.
		SyncValidator sync = new SyncValidator(context);
		sync.startValidation();

		// There is something this procedure should handle
		if (sync.containsModifications()) {
			List<ValidationChange> mods = sync.getModifications();
			int modsSize = mods.size();

			// Get the SMS than should be added / deleted.
			List<Long> addedDeviceIDs = new ArrayList<Long>(10);
			List<Long> removedServerIDs = new ArrayList<Long>(10);

			for (int i = 0; i < modsSize; i++) {
				ValidationChange change = mods.get(i);
				// The cast assumes every change object is a ValidatableWebMessage.
				ValidatableWebMessage message = (ValidatableWebMessage) change
						.getObject();

				// Added changes are collected by device id and removed changes by server id; any
				// other kind of change is ignored. Added IDs are appended later without linking to
				// web ids.
				if (change.isAdded())
					addedDeviceIDs.add(message.getDeviceID());
				else if (change.isRemoved())
					removedServerIDs.add(message.getServerID());
			}

			// Each removed server id is queued in the request as a deletion, and then the local
			// association rows for those server ids are dropped.
			if (!removedServerIDs.isEmpty()) {
				int removedSize = removedServerIDs.size();

				for (int i = 0; i < removedSize; i++) {
					request.addDeletedID(removedServerIDs.get(i));
				}

				// Delete the synced records of those messages
				HolaDBHelper.getHelper(context).deleteSyncedMessagesByID(
						"server_sms_id",
						removedServerIDs);

			}

			// Add the newly added messages to the sync request
			if (!addedDeviceIDs.isEmpty())
				appendSyncedMessages(context, request, addedDeviceIDs, false);
		}

		// Check for any unread changes
		List<Long> unreadIDs = HolaUtils.getUnreadIDs(context);

		// The unread check runs whether or not the validator found modifications.
		if (unreadIDs != null && !unreadIDs.isEmpty())
			checkForUnreadMessages(context, unreadIDs);
	}

	/**
	 * Looks up the associations for the unread server ids, finds which of their device messages
	 * are now read, marks those as dirty and drops them from the unread list.
	 */
	private static void checkForUnreadMessages(Context context,
			List<Long> unreadServerIDs) {
		SyncedAssociationList syncedMessages = HolaDBHelper.getHelper(context)
				.getAssociationsFrom(
						"server_sms_id",
						unreadServerIDs);

		// With no association to resolve, none of these ids can be checked, so all of them are
		// removed from the unread list.
		if (syncedMessages == null) {
			// Edge Case. Delete unread
			Logger.w(TAG,
					"Tried to check for unread, but no association exists.. Deleting the given ids: "
							+ unreadServerIDs);
			HolaUtils.removeUnreadMessages(context, unreadServerIDs);
		} else {
			// Select the associated device messages that are already read
			String selection = "_id"
					+ " IN ("
					+ TextUtils.join(",", syncedMessages.deviceIDs()) + ") AND "
					+ TelephonyWrapper.Sms.READ + " != 0";
			HolaDBHelper helper = HolaDBHelper.getHelper(context);

			Cursor cur = null;
			try {
				// The selection inlines the associated device ids in an IN list and keeps only
				// rows whose read flag is nonzero.
				cur = context.getContentResolver().query(SyncQuery.CONTENT_URI,
						UnreadQuery.PROJECTION, selection, null,
						"_id");

				List<Long> readDeviceIDs = new ArrayList<Long>();
				List<Long> readServerIDs = new ArrayList<Long>();

				while (cur.moveToNext()) {
					long deviceID = cur.getLong(UnreadQuery.INDEX_ID);
					readDeviceIDs.add(deviceID);
					// Each read device id is mapped back to its server id by a linear search over
					// the associations. For example, device 42 associated with server 7 adds 7. A
					// device id with no association yields -1.
					readServerIDs.add(syncedMessages.getWebSMSIDCounterpart(deviceID));
				}

				// Read messages are flagged dirty (value 1) so a later sync sends them again. Then
				// the server IDs of those read messages leave the unread list; the others stay
				// until they are read.
				if (!readDeviceIDs.isEmpty()) {
					// Update the internal db
					helper.updateSyncedMessagesDirtyValue(
							"device_sms_id",
							readDeviceIDs, 1);

					// Remove the read ids from the unread messages
					HolaUtils.removeUnreadMessages(context, readServerIDs);
				}
			} catch (Exception e) {
				// Logged and not rethrown; the unread list stays unchanged if the failure came
				// before the removal.
				Logger.log(e);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
	}

	/**
	 * Appends the device messages with the given ids, up to the request's remaining room. When
	 * linkToRelations is true, each message is tagged with its associated server id.
	 */
	private static void appendSyncedMessages(Context context,
			SyncRequest request, List<Long> addedDeviceIDs,
			boolean linkToRelations) throws SQLiteException {
		// Returns without querying when the list is null or empty, or when the request is already
		// full.
		if (addedDeviceIDs == null
				|| (addedDeviceIDs != null && addedDeviceIDs.size() == 0)
				|| request.hasReachedCapacity())
			return;

		// Associate with another, like web
		SyncedAssociationList syncedMessages = null;

		// Associations are fetched by device id only when linking, because they are only read for
		// setWebSMSID.
		if (linkToRelations) {
			syncedMessages = HolaDBHelper.getHelper(context)
					.getAssociationsFrom(
							"device_sms_id", addedDeviceIDs);
		}

		String selection = "_id" + " IN ("
				+ TextUtils.join(",", addedDeviceIDs) + ")";

		Cursor cur = null;
		try {
			// Rows are ordered by _id, and the limit is the request's remaining room, as in
			// appendNewerMessages.
			cur = context.getContentResolver().query(
					SyncQuery.CONTENT_URI,
					SyncQuery.PROJECTION,
					selection,
					null,
					SyncQuery.SELECTIVE_ORDER
							+ " LIMIT "
							+ (request.getSMSLimitOff() - request
									.getTotalMessageCount()));

			while (cur.moveToNext()) {
				long ID = cur.getLong(SyncQuery.INDEX_ID);
				if (!request.containsSyncedMessage(ID)) {
					WebMessage message = constructWebMessage(context, cur);

					// Link with web association
					if (linkToRelations && syncedMessages != null)
						message.setWebSMSID(syncedMessages
								.getWebSMSIDCounterpart(ID));

					request.addMessage(message);
				}
			}
		} catch (Exception e) {
			Logger.log(e);
			// Rethrown after logging, unlike the other queries here, so the caller sees the
			// failure.
			throw e;
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
	}

	/**
	 * Appends device messages whose local sync records are flagged as updated. Linking is enabled
	 * so each one carries its existing server id.
	 */
	public static void appendUpdatedSyncedMessages(Context context,
			SyncRequest request) {
		// Get the synced messages that were marked to be updated
		HolaDBHelper helper = HolaDBHelper.getHelper(context);
		List<Long> updatedIDs = helper.getUpdatedSyncedIDs();

		HolaUtils.getUnreadIDs(context);

		if (updatedIDs != null && !updatedIDs.isEmpty())
			appendSyncedMessages(context, request, updatedIDs, true);
	}

	/**
	 * Load all those WebMessages marked that have been updated through web
	 */
	public static void appendUpdatedWebMessages(Context context,
			SyncRequest request) {
		// Web-updated messages come straight from the local database; a null result adds nothing.
		List<WebMessage> messages = HolaDBHelper.getHelper(context)
				.getUpdatedWebMessages();
		if (messages != null)
			request.addAllMessages(messages);
	}

	/**
	 * Returns device messages dated from rangeOutStart - dateOffsetOutterRange through rangeOutEnd
	 * + dateOffsetOutterRange, excluding drafts and handledIDs, in ascending date order. For
	 * example, 10000, 20000 and an offset of 1000 query 9000 to 21000. Null is returned when
	 * nothing matches or the query fails.
	 */
	public static WebMessageList queryDeviceMessagesList(Context context,
			long rangeOutStart, long rangeOutEnd, long dateOffsetOutterRange,
			Set<Long> handledIDs) {
		
		// Get the id names that will be used not to be queried
		String notInNames = "";
		// The NOT IN clause is added only for a non-empty set, with the ids inlined into the SQL.
		if (handledIDs != null && !handledIDs.isEmpty())
			notInNames = " AND " + SyncQuery.PROJECTION[SyncQuery.INDEX_ID]
					+ " NOT IN (" + TextUtils.join(",", handledIDs) + ")";


		String deviceSMSSelection = "("
				+ SyncQuery.PROJECTION[SyncQuery.INDEX_DATE] + " >= ? AND "
				+ SyncQuery.PROJECTION[SyncQuery.INDEX_DATE] + " <= ? ) AND "
				+ SyncQuery.PROJECTION[SyncQuery.INDEX_TYPE] + "!= ?"
				+ notInNames;

		String[] deviceSMSSelectionArgs = DatabaseUtils.toSelectionArguments(
				rangeOutStart - dateOffsetOutterRange,
				rangeOutEnd + dateOffsetOutterRange,
				TelephonyWrapper.Sms.MESSAGE_TYPE_DRAFT);

		// ALL Messages that are located between dates filter
		WebMessageList queriedMessages = null;

		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(SyncQuery.CONTENT_URI,
					SyncQuery.PROJECTION,
					deviceSMSSelection,
					deviceSMSSelectionArgs,
					SyncQuery.PROJECTION[SyncQuery.INDEX_DATE] + " ASC");

			if (cur == null)
				return queriedMessages;
			
			// The list is created only when rows exist, so an empty result gives null rather than
			// an empty list.
			if (cur.getCount() > 0) {
				queriedMessages = new WebMessageList();

				Prefs.getUserAddress(context);

				while (cur.moveToNext()) {
					WebMessage message = constructWebMessage(context, cur);
					if (TelephonyWrapper.Compatibility.supportsDateSent())
						message.setDateSent(cur.getLong(SyncQuery.INDEX_DATE_SENT));

					queriedMessages.add(message);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return queriedMessages;
	}

	/**
	 * Private so this static-only holder cannot be instantiated.
	 */
	private SyncHelper() {
	}

	/**
	 * Shared projection, sort orders and column positions for every SMS provider query in
	 * SyncHelper.
	 */
	public static final class SyncQuery {
		static final Uri CONTENT_URI = TelephonyWrapper.Sms.CONTENT_URI;

		/**
		 * Ascending date order puts newer messages later in the cursor.
		 */
		public static final String SORT_ORDER = TelephonyWrapper.Sms.DATE
				+ " ASC";
		public static final String SELECTIVE_ORDER = "_id ASC";
		/**
		 * Chosen once in the static initializer. DATE_SENT is appended last, so indexes 0 through
		 * 7 match in both variants.
		 */
		public static String[] PROJECTION;
		static {
			if (TelephonyWrapper.Compatibility.supportsDateSent()) {
				PROJECTION = new String[] {
						"_id",
						TelephonyWrapper.Sms.THREAD_ID,
						TelephonyWrapper.Sms.TYPE, TelephonyWrapper.Sms.ADDRESS,
						TelephonyWrapper.Sms.STATUS, TelephonyWrapper.Sms.READ,
						TelephonyWrapper.Sms.DATE, TelephonyWrapper.Sms.BODY,
						TelephonyWrapper.Sms.DATE_SENT };
			} else {
				PROJECTION = new String[] {
						"_id",
						TelephonyWrapper.Sms.THREAD_ID,
						TelephonyWrapper.Sms.TYPE, TelephonyWrapper.Sms.ADDRESS,
						TelephonyWrapper.Sms.STATUS, TelephonyWrapper.Sms.READ,
						TelephonyWrapper.Sms.DATE, TelephonyWrapper.Sms.BODY };
			}
		}

		public static final int INDEX_ID = 0;
		public static final int INDEX_THREAD_ID = 1;
		public static final int INDEX_TYPE = 2;
		public static final int INDEX_ADDRESS = 3;
		public static final int INDEX_STATUS = 4;
		public static final int INDEX_READ = 5;
		public static final int INDEX_DATE = 6;
		public static final int INDEX_BODY = 7;
		/**
		 * Valid only when supportsDateSent is true; otherwise the projection has only eight
		 * columns.
		 */
		public static final int INDEX_DATE_SENT = 8;

	}
}
