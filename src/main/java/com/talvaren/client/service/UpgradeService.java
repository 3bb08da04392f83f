package com.talvaren.client.service;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.talvaren.client.Prefs;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessagingUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This service is really similar to the unsync operation in that upgrading
 * means removing messages from all other devices.
 * 
 * Upgrading consists of: (1) getting all relations that don't have my device ID
 * and deleting the corresponding messages from the default sms app (2) dropping
 * the relations table (3) refreshing the user so that we'll get all messages
 * from the current device.
 */
public class UpgradeService extends WakefulIntentService {

	public UpgradeService() {
		super(TAG);
	}

	private static final String TAG = UpgradeService.class.getSimpleName();

	/** Indicates the version to which the app is trying to upgrade (int value) */
	public static final String EXTRA_VERSION_TO_UPGRADE_TO = "com.talvaren.client.EXTRA_VERSION_TO_UPGRADE_TO";

	/** Indicates the progress of this service. Use the correct flag for it */
	public static final String EXTRA_PROGRESS = "com.talvaren.client.EXTRA_PROGRESS";

	public static final int PROGRESS_STARTED = 0;
	public static final int PROGRESS_FAILED = 1;
	public static final int PROGRESS_COMPLETED = 2;

	public static final String ACTION_UPGRADE_STATE = "com.talvaren.client.ACTION_UPGRADE_STATE";

	private void publishProgress(int progress) {
		Intent intent = new Intent(ACTION_UPGRADE_STATE);
		intent.putExtra(EXTRA_PROGRESS, progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		if (intent == null) {
			Logger.e(TAG, "No intent given. Bail");
			publishProgress(PROGRESS_FAILED);
		} else {
			int versionToUpgradeTo = intent.getIntExtra(
					EXTRA_VERSION_TO_UPGRADE_TO, -1);
			// A missing extra defaults to -1 and is reported as a failure.
			if (versionToUpgradeTo == -1) {
				Logger.e(TAG, "No version code given. Bail");
				publishProgress(PROGRESS_FAILED);
			} else {
				Logger.i(TAG, "Upgrading to version " + versionToUpgradeTo);

				publishProgress(PROGRESS_STARTED);

				boolean removed;
				// A device ID of -1 means there is nothing to match against, so removal counts as
				// done.
				if (Prefs.getDeviceID(this) != -1) {
					removed = removeOtherDevicesMessages();
				} else {
					Logger.i(TAG, "Missing ownerID. treat as done");
					removed = true;
				}

				// A failed removal counts as failure only when the app could become the default
				// SMS app. Otherwise the upgrade proceeds as if removal succeeded.
				if (!removed && MessagingUtils.canBecomeDefaultSMSApp(this)) {
					removed = false;
				} else {
					removed = true;
				}

				// Flags are cleared and the relations table is dropped before the refresh. The
				// refresh then downloads this device's messages again.
				if (removed) {
					Prefs.setPendingUnsync(this, false);
					Prefs.setPendingUnsyncOwner(this, null);
					HolaDBHelper.getHelper(this).dropRelationsTable();
					Logger.v(TAG, "Dropped table relations and cleared preferences");

					// start refresh that is going to download all messages
					HolaUtils.refreshUser(this);

					publishProgress(PROGRESS_COMPLETED);
				} else {
					publishProgress(PROGRESS_FAILED);
				}
			}
		}
	}

	private boolean removeOtherDevicesMessages() {
		HashSet<Long> foreignID = getForeignIDs();
		// Null (query error or null cursor) and empty both count as nothing to remove.
		if (foreignID == null || foreignID.isEmpty()) {
			return true;
		} else {
			final List<Long> ids = new ArrayList<Long>(foreignID);
			// The loop stops as soon as the app loses the default SMS role, since only the default
			// SMS app can write the SMS provider. The result reports whether the role is still
			// held.
			for (int i = 0, size = ids.size(); i < size; i++) {
				try {

					String where = "_id = ?";
					String[] whereArgs = new String[] {
						String.valueOf(ids.get(i))
					};

					// deleted is true only when exactly one row was removed. It is only logged.
					boolean deleted = getContentResolver().delete(
							TelephonyWrapper.Sms.CONTENT_URI, where, whereArgs) == 1;
					Logger.d(TAG, "Removed " + String.valueOf(ids.get(i))
							+ " from sms telephony :: " + deleted);
				} catch (Exception e) {
					Logger.log(e);
					// Any exception aborts the remaining deletions and reports failure.
					return false;
				}

				if (!MessagingUtils.isDefaultSmsApp(this)) {
					break;
				}
			}

			return MessagingUtils.isDefaultSmsApp(this);
		}
	}

	private HashSet<Long> getForeignIDs() {
		Long myOwnerID = Prefs.getDeviceID(this);

		SQLiteDatabase db = HolaDBHelper.getHelper(this).getDB();
		Cursor cur = null;
		HashSet<Long> foreignIDs = null;
		try {
			String[] PROJECTION = { "deviceID" };
			// Selects rows whose ownerID differs from this device's ID. Their deviceID values are
			// the provider _ids deleted above.
			String selection = "ownerID <> ?";
			String[] selectArgs = { String.valueOf(myOwnerID) };

			cur = db.query("idRelations", PROJECTION, selection, selectArgs,
					null, null, "threadID");

			if (cur != null) {
				foreignIDs = new HashSet<Long>();
				int colDeviceID = cur.getColumnIndex("deviceID");
				while (cur.moveToNext()) {
					foreignIDs.add(cur.getLong(colDeviceID));
				}
			}
		} catch (SQLiteException e) {
			Logger.log(e, true);
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return foreignIDs;
	}
}
