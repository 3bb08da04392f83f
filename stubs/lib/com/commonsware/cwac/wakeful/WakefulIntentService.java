/*
 * Replacement of the cwac-wakeful library (com.commonsware.cwac.wakeful), written for this app from
 * its callers.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the CPU awake while doWakefulWork runs. sendWakefulWork takes the
 * wake lock before starting the service and marks its intent; an intent from any other start takes
 * it when the service gets it. Each piece of work releases it once.
 */
public abstract class WakefulIntentService extends IntentService {

	private static final String NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";
	private static final String EXTRA_LOCKED = NAME + ".LOCKED";

	private static PowerManager.WakeLock sLock;

	protected abstract void doWakefulWork(Intent intent);

	public WakefulIntentService(String name) {
		super(name);
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (sLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
			sLock.setReferenceCounted(true);
		}
		return sLock;
	}

	public static void sendWakefulWork(Context context, Class<?> service) {
		getLock(context.getApplicationContext()).acquire();
		context.startService(new Intent(context, service).putExtra(EXTRA_LOCKED, true));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!intent.getBooleanExtra(EXTRA_LOCKED, false)) {
			getLock(getApplicationContext()).acquire();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(getApplicationContext());
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
