/*
 * Task fragment that cancels on the server every scheduled message belonging to the session IDs it
 * is given. For each wave of session IDs it reads the matching rows of the local scheduled table,
 * merges them into one sorted set and sends them in a single Connector call; a SOAP fault stops
 * further work and is reported. The optional WorkTracker is told when work starts, ends or fails.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentManager;

import com.talvaren.client.App;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.db.HolaDBHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class CancelScheduledTaskFragment extends TaskFragment<Long> {

	public interface WorkTracker {
		public void onExceptionThrown(SoapFaultError error);

		public void onCancelDone();

		public void onCancelStarting();
	}

	private final static String TAG = CancelScheduledTaskFragment.class.getSimpleName();
	private final static String[] PROJECTION = { "_id" };
	private static final boolean DEBUG = false;

	private WorkTracker mTracker;

	public void setTracker(WorkTracker a_Tracker) {
		mTracker = a_Tracker;
	}

	/**
	 * Returns the fragment already added under TAG, or adds a new one; commitAllowingStateLoss
	 * lets this run even after the host's state was saved.
	 */
	public static CancelScheduledTaskFragment findOrCreateRetainFragment(FragmentManager a_FragmentManager) {
		CancelScheduledTaskFragment mRetainFragment = (CancelScheduledTaskFragment) a_FragmentManager
				.findFragmentByTag(TAG);

		if (mRetainFragment == null) {
			mRetainFragment = new CancelScheduledTaskFragment();
			a_FragmentManager.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
		}

		return mRetainFragment;
	}

	@Override
	protected void onWorkStarting() {
		if (mTracker != null) {
			mTracker.onCancelStarting();
		}
	}

	@Override
	protected void onNextWaveReady(Set<Long> a_SessionIDs) {
		// A TreeSet merges the IDs from all sessions, dropping duplicates and sorting them, so the
		// server gets one request per wave; nothing is sent when no session has scheduled rows.
		Set<Long> mScheduledIDs = new TreeSet<Long>();

		Set<Long> mWave;
		for (Long sessionID : a_SessionIDs) {
			mWave = getScheduledMessagesFromSessionID(sessionID);

			if (mWave != null) {
				mScheduledIDs.addAll(mWave);
			}
		}

		if (!mScheduledIDs.isEmpty()) {
			try {
				Connector.cancelScheduled(getContext(), mScheduledIDs);
			} catch (SoapFaultException e) {
				// Remaining waves are cancelled before the tracker hears of the fault.
				cancelWork();

				if (mTracker != null) {
					mTracker.onExceptionThrown(e.getError());
				}
			}
		}
	}

	/**
	 * Retrieves the IDs of scheduled messages of a specific session.
	 * 
	 * @param a_SessionID
	 *            Session ID
	 * @return Set of scheduled message IDs read so far. {@code null} if nothing found.
	 */
	private Set<Long> getScheduledMessagesFromSessionID(long a_SessionID) {
		SQLiteDatabase mDB = HolaDBHelper.getHelper(getContext()).getDB();
		Cursor mCursor = null;
		Set<Long> mIDs = null;

		String[] mWhereArgs = new String[] { String.valueOf(a_SessionID) };

		try {
			mCursor = mDB.query("scheduled", PROJECTION, "session_id=?",
					mWhereArgs, null, null, "_id");

			// A query with no rows yields null rather than an empty set, and the caller skips it.
			if (mCursor != null && mCursor.getCount() != 0) {
				mIDs = new HashSet<Long>(mCursor.getCount());
			} else {
				mIDs = null;
			}

			if (mIDs != null) {
				int mColID = mCursor.getColumnIndexOrThrow("_id");

				while (mCursor.moveToNext()) {
					mIDs.add(mCursor.getLong(mColID));
				}
			}
		} catch (Exception e) {
			// Any query or read error is swallowed: the cursor is closed and whatever IDs were
			// read so far are returned.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}

		return mIDs;
	}

	private Context getContext() {
		return App.getContext();
	}

	@Override
	protected void onWorkComplete(Object a_Result) {
		if (mTracker != null) {
			mTracker.onCancelDone();
		}
	}
}
