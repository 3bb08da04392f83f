/*
 * Starts and ends InMobi analytics sessions and reports app activation to Facebook, doing none of
 * this when DebugConf reports a debug build.
 */
package com.talvaren.client;

import android.content.Context;

import com.facebook.AppEventsLogger;
import com.talvaren.client.test.DebugConf;
import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.commons.InMobi;

public class InMobiTrack {
	private static final String INMOBI_APP_ID = "YOUR_INMOBI_APP_ID";

	public static void startSession(Context context) {

		if (!DebugConf.isReallyInDebug( context)) {
			InMobi.setLogLevel(InMobi.LOG_LEVEL.NONE);
			InMobi.initialize(context, INMOBI_APP_ID);
			InMobiAnalytics.startSession(context.getApplicationContext());
		}
	}

	/**
	 * Uses the same debug check as startSession, so a session is only ended where one could have
	 * been started.
	 */
	public static void stopSession(Context context) {

		if (!DebugConf.isReallyInDebug(context)) {
			InMobiAnalytics.endSession();
		}
	}

	/**
	 * A failed activation is caught and sent to BugSense instead of reaching the caller.
	 */
	public static void facebookTrack(Context context) {
		if (!DebugConf.isReallyInDebug(context)) {
			try {
				AppEventsLogger.activateApp(context, context.getString(R.string.facebook_app_id));
			} catch (Exception e) {
        BugsenseTracking.log(context, "Facebook", "activateApp", e);
			}
		}
	}
}
