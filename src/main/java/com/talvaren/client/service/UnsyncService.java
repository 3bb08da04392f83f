/*
 * Clears all sensitive data after an unsync has been requested. startUnsync writes the pending
 * flag and owner to Prefs and starts the service unless it is already running. onHandleIntent acts
 * only when both prefs are set. It holds a static partial wake lock, broadcasts STARTED, waits
 * while SyncoService is working and then five more seconds, and clears the data. It then resets
 * the prefs, broadcasts STOPPED and releases the lock.
 */
package com.talvaren.client.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talvaren.client.Prefs;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Utils;

import java.util.Set;

/**
 * 
 * An IntentService that performs an unsync by clearing all sensitive data
 * while holding a wake lock.
 */
public class UnsyncService extends IntentService {

	private static final String TAG = "UnsyncService";
	private static final String WAKELOCK_KEY = "UNSYNC_WAKE_KEY";

	/**
	 * Local broadcast action for state changes; EXTRA_STATE carries STATE_STARTED or
	 * STATE_STOPPED.
	 */
	public static final String ACTION_UNSYNC = "com.talvaren.client.ACTION_UNSYNC";
	public static final String EXTRA_STATE = "com.talvaren.client.state";

	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTED = 1;

	/**
	 * Static so every instance shares one wake lock; it is created lazily while holding LOCK.
	 */
	private static PowerManager.WakeLock sWakeLock;
	public static final Object LOCK = UnsyncService.class;

	public UnsyncService() {
		super("UnsyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// With the flag unset or an owner of -1 the intent is ignored and no broadcast is sent.
		if (Prefs.getPendingUnsync(this) && Prefs.getPendingUnsyncOwner(this) != -1L) {
			checkWakeLock(this);
			broadcastState(this, STATE_STARTED);

			// wait until any running sync has finished
			for (; SyncoService.isServiceWorking();)
				;
			// An interrupt cuts the five-second wait short and the unsync continues.
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
			}

			// clean everything
			HolaUtils.clearAllSensitiveData(this);

			// no pending unsync anymore
			Prefs.setPendingUnsync(this, false);
			// Clearing the flag and owner makes any later intent a no-op until startUnsync is
			// called again.
			Prefs.setPendingUnsyncOwner(this, null);

			broadcastState(this, STATE_STOPPED);
			dismissWakeLock(this);
		}
	}

	private void updatePendingConversations(Set<Long> updatedThreads) {
		for (Long threadID : updatedThreads) {
			TelephonyWrapper.Threads.updateConversation(this, threadID.longValue());
		}
	}

	/**
	 * LocalBroadcastManager delivers only to receivers inside this app's process.
	 */
	private void broadcastState(Context context, int state) {
		Intent broadcast = new Intent(ACTION_UNSYNC);
		broadcast.putExtra(EXTRA_STATE, state);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	private void checkWakeLock(Context context) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager mgr = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						WAKELOCK_KEY);
			}
		}

		// The isHeld check keeps repeated calls from acquiring the lock a second time.
		if (!sWakeLock.isHeld()) {
			sWakeLock.acquire();
		}

		Log.d(TAG, "wakeLock acquired");
	}

	private void dismissWakeLock(Context context) {
		synchronized (LOCK) {
			if (sWakeLock != null) {
				Log.v(TAG, "Releasing wakelock");

				// Release happens only when the lock is held, so calling this without a prior
				// acquire does nothing.
				if (sWakeLock.isHeld()) {
					sWakeLock.release();
				}
			} else {
				Log.e(TAG, "Wakelock reference is null");
			}
		}
	}

	/**
	 * Returns false when the service is already running. Otherwise it returns the start result,
	 * with the prefs written first so onHandleIntent sees them.
	 */
	public static boolean startUnsync(Context context, Long deviceID) {
		boolean started;
		if (!Utils.isServiceRunning(context, UnsyncService.class)) {
			Prefs.setPendingUnsync(context, true);
			Prefs.setPendingUnsyncOwner(context, deviceID);
			started = Utils.startService(context, UnsyncService.class);
		} else
			started = false;

		return started;
	}
}
