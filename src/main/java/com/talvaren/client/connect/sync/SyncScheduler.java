/*
 * Arms and cancels a single one-shot AlarmManager alarm that delivers a broadcast to SyncListener.
 * Every call shares request code SCHEDULE_ID and the same target, so a new schedule replaces the
 * pending one instead of adding another.
 */
package com.talvaren.client.connect.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvaren.client.App;

public final class SyncScheduler
{
	private static final String TAG = SyncScheduler.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Delays are offsets in milliseconds added to the current wall-clock time: 2,000 ms for
	 * TIME_SHORT and 300,000 ms for TIME_LONG.
	 */
	public static final long TIME_SHORT = 2 * 1000L;
	public static final long TIME_LONG = 5 * 60 * 1000L;
	
	public static final long HARDSYNC_INVERVAL = 10 * 60 * 1000L;
	
	private static final int SCHEDULE_ID = 0;
	
	public static void setNextSync(Context context) {
		setNextSync(context, TIME_LONG);
	}
	
	public static void setNextSync(Context context, long when) {
		setNextSync(context, when, null);
	}
	
	/**
	 * The alarm fires at now plus timeInMillis, so a call with TIME_SHORT at wall time T fires at
	 * T + 2000. Any extras are copied onto the broadcast intent.
	 */
	public static void setNextSync(Context context, long timeInMillis, Bundle extras) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, SyncListener.class);
		if (extras != null) {
			i.putExtras(extras);
		}
		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this target and request code
		// and swaps in the new extras, so an earlier alarm is overwritten, not duplicated.
		PendingIntent setIntent = PendingIntent.getBroadcast(context,
				SCHEDULE_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		long now = System.currentTimeMillis();
		long time = now + timeInMillis;
		// Alarms are only scheduled while a user is logged in
		if (App.isLoggedIn()) {
			// RTC alarms use wall-clock time and do not wake a sleeping device; delivery waits
			// until it is awake.
			mgr.set(AlarmManager.RTC, time, setIntent);
		}
	}
	
	public static void cancelSync(Context context)
	{
		// The intent has no extras. PendingIntent matching ignores extras, so it still matches an
		// alarm set with extras.
		Intent i = new Intent(context, SyncListener.class);
		PendingIntent setIntent = PendingIntent.getBroadcast(context,
				SCHEDULE_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		if (setIntent != null)
		{
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(setIntent);
		}
	}
}
