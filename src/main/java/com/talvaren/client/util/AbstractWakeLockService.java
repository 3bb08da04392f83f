/*
 * Base for IntentService subclasses that keep the CPU awake while they work by sharing one static
 * partial wake lock across every instance. Subclasses call checkWakeLock before work, which
 * creates the lock on first use and acquires it when it is not held, and dismissWakeLock
 * afterwards, which releases it only if it exists and is held. Creation and release are guarded by
 * the class-wide LOCK monitor.
 */
package com.talvaren.client.util;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class AbstractWakeLockService extends IntentService {

	public static final Object LOCK = AbstractWakeLockService.class;

	private static final String WAKELOCK_KEY = "SYNC_WAKE_KEY";
	private static PowerManager.WakeLock sWakeLock;
	private static final String TAG = AbstractWakeLockService.class.getSimpleName();

	public AbstractWakeLockService(String name) {
		super(name);
	}

	/**
	 * Checks whether or not {@link #sWakeLock} is held, and if not, creates and acquires it.
	 * 
	 * @param context
	 */
	protected void checkWakeLock(Context context) {
		synchronized (AbstractWakeLockService.LOCK) {
			if (sWakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
		}

		if (!sWakeLock.isHeld()) {
			sWakeLock.acquire();
		}
	}

	/**
	 * Releases {@link #sWakeLock}
	 * 
	 * @param context
	 */
	protected void dismissWakeLock(Context context) {
		synchronized (LOCK) {
			if (sWakeLock != null) {
				Log.v(TAG, "Releasing wakelock");
				if (sWakeLock.isHeld()) {
					sWakeLock.release();
				}
			}
		}
	}
}
