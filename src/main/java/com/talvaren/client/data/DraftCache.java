package com.talvaren.client.data;

import android.content.Context;
import android.database.Cursor;

import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.Logger;

import java.util.HashSet;

/**
 * The threads that hold an SMS draft. refresh() reads them again in the background and tells the
 * listeners of every thread that gained or lost its draft.
 */
public class DraftCache {
	private static DraftCache sInstance;

	private final Context mContext;

	private HashSet<Long> mDraftSet = new HashSet<Long>(4);
	private final Object mDraftSetLock = new Object();

	private boolean mSavingDraft;
	private final Object mSavingDraftLock = new Object();

	private final HashSet<OnDraftChangedListener> mChangeListeners = new HashSet<OnDraftChangedListener>(1);
	private final Object mChangeListenersLock = new Object();

	private static final String[] DRAFT_PROJECTION = new String[] {
		TelephonyWrapper.Sms.THREAD_ID
	};

	public interface OnDraftChangedListener {
		void onDraftChanged(long threadId, boolean hasDraft);
	}

	private DraftCache(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * getInstance returns null before this runs. The drafts are read in the background.
	 */
	public static void init(Context context) {
		sInstance = new DraftCache(context);
		sInstance.refresh();
	}

	public static DraftCache getInstance() {
		return sInstance;
	}

	public void refresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				rebuildCache();
			}
		}, "DraftCache.refresh").start();
	}

	/**
	 * One rebuild at a time, so the last to finish has read the newest drafts. A failed query
	 * keeps the old set.
	 */
	private synchronized void rebuildCache() {
		HashSet<Long> newDraftSet = new HashSet<Long>();
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(TelephonyWrapper.Sms.Draft.CONTENT_URI,
					DRAFT_PROJECTION, null, null, null);
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				newDraftSet.add(cursor.getLong(0));
			}
		} catch (Exception e) {
			Logger.log(e);
			return;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		HashSet<Long> oldDraftSet;
		synchronized (mDraftSetLock) {
			oldDraftSet = mDraftSet;
			mDraftSet = newDraftSet;
		}

		// Notify outside the set's lock
		synchronized (mChangeListenersLock) {
			if (mChangeListeners.isEmpty()) {
				return;
			}
			for (Long threadId : newDraftSet) {
				if (!oldDraftSet.contains(threadId)) {
					for (OnDraftChangedListener l : mChangeListeners) {
						l.onDraftChanged(threadId, true);
					}
				}
			}
			for (Long threadId : oldDraftSet) {
				if (!newDraftSet.contains(threadId)) {
					for (OnDraftChangedListener l : mChangeListeners) {
						l.onDraftChanged(threadId, false);
					}
				}
			}
		}
	}

	public boolean hasDraft(long threadId) {
		synchronized (mDraftSetLock) {
			return mDraftSet.contains(threadId);
		}
	}

	/**
	 * Set while a draft is being written, so that empty threads are not removed under it.
	 */
	public void setSavingDraft(boolean savingDraft) {
		synchronized (mSavingDraftLock) {
			mSavingDraft = savingDraft;
		}
	}

	public boolean getSavingDraft() {
		synchronized (mSavingDraftLock) {
			return mSavingDraft;
		}
	}

	public void addOnDraftChangedListener(OnDraftChangedListener l) {
		synchronized (mChangeListenersLock) {
			mChangeListeners.add(l);
		}
	}

	public void removeOnDraftChangedListener(OnDraftChangedListener l) {
		synchronized (mChangeListenersLock) {
			mChangeListeners.remove(l);
		}
	}
}
