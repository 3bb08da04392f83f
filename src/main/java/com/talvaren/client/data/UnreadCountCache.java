package com.talvaren.client.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.Logger;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Unread message counts per device thread (unread SMS and MMS in the inbox) and per web thread
 * (incoming web messages not read). refresh() counts again in the background and then tells the
 * listeners.
 */
public class UnreadCountCache {
	private static UnreadCountCache sInstance;

	private final Context mContext;

	private HashMap<Long, Integer> mDeviceUnread = new HashMap<Long, Integer>();
	private HashMap<Long, Integer> mWebUnread = new HashMap<Long, Integer>();
	private final Object mCountLock = new Object();

	private final HashSet<OnUnreadCountChangedListener> mChangeListeners = new HashSet<OnUnreadCountChangedListener>(1);
	private final Object mChangeListenersLock = new Object();

	private static final String[] THREAD_PROJECTION = new String[] {
		TelephonyWrapper.Sms.THREAD_ID
	};
	private static final String SMS_UNREAD_SELECTION = TelephonyWrapper.Sms.READ + " = ?";
	private static final String[] SMS_UNREAD_ARGS = new String[] {
		"0"
	};
	// Only notifications and retrieved messages; reports are not shown as messages.
	private static final String MMS_UNREAD_SELECTION = TelephonyWrapper.Mms.READ + " = ? AND "
			+ TelephonyWrapper.Mms.MESSAGE_TYPE + " IN (?, ?)";
	private static final String[] MMS_UNREAD_ARGS = new String[] {
		"0", "130", "132"
	};
	private static final String WEB_UNREAD_QUERY = "SELECT web_thread_id, COUNT(*) FROM web_smss"
			+ " WHERE sms_type_id = ? AND read != ? GROUP BY web_thread_id";
	private static final String[] WEB_UNREAD_ARGS = new String[] {
		"1", "1"
	};

	public interface OnUnreadCountChangedListener {
		void onUnreadCountChanged();
	}

	private UnreadCountCache(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * getInstance returns null before this runs. The first count runs in the background.
	 */
	public static void init(Context context) {
		sInstance = new UnreadCountCache(context);
		sInstance.refresh();
	}

	public static UnreadCountCache getInstance() {
		return sInstance;
	}

	public void refresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				recount();
			}
		}, "UnreadCountCache.refresh").start();
	}

	/**
	 * One count at a time, so the last to finish has read the newest data.
	 */
	private synchronized void recount() {
		HashMap<Long, Integer> deviceUnread = new HashMap<Long, Integer>();
		countByThread(TelephonyWrapper.Sms.Inbox.CONTENT_URI, SMS_UNREAD_SELECTION, SMS_UNREAD_ARGS,
				deviceUnread);
		countByThread(TelephonyWrapper.Mms.Inbox.CONTENT_URI, MMS_UNREAD_SELECTION, MMS_UNREAD_ARGS,
				deviceUnread);

		HashMap<Long, Integer> webUnread = new HashMap<Long, Integer>();
		Cursor cursor = null;
		try {
			cursor = HolaDBHelper.getHelper(mContext).getDB().rawQuery(WEB_UNREAD_QUERY, WEB_UNREAD_ARGS);
			while (cursor.moveToNext()) {
				webUnread.put(cursor.getLong(0), cursor.getInt(1));
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		synchronized (mCountLock) {
			mDeviceUnread = deviceUnread;
			mWebUnread = webUnread;
		}

		synchronized (mChangeListenersLock) {
			for (OnUnreadCountChangedListener l : mChangeListeners) {
				l.onUnreadCountChanged();
			}
		}
	}

	private void countByThread(Uri uri, String selection, String[] selectionArgs,
			HashMap<Long, Integer> counts) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri, THREAD_PROJECTION, selection,
					selectionArgs, null);
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				long threadId = cursor.getLong(0);
				Integer count = counts.get(threadId);
				counts.put(threadId, count == null ? 1 : count + 1);
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public int getDeviceUnread(long threadId) {
		synchronized (mCountLock) {
			Integer count = mDeviceUnread.get(threadId);
			return count == null ? 0 : count;
		}
	}

	public int getWebUnread(long webThreadId) {
		synchronized (mCountLock) {
			Integer count = mWebUnread.get(webThreadId);
			return count == null ? 0 : count;
		}
	}

	public void addOnUnreadChangedListener(OnUnreadCountChangedListener l) {
		synchronized (mChangeListenersLock) {
			mChangeListeners.add(l);
		}
	}

	public void removeOnUnreadChangedListener(OnUnreadCountChangedListener l) {
		synchronized (mChangeListenersLock) {
			mChangeListeners.remove(l);
		}
	}
}
