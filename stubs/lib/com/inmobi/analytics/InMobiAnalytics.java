/*
 * Plain stand-in for the InMobi SDK (com.inmobi): ads and analytics are not rebuilt; calls are
 * logged and nothing is sent.
 */
package com.inmobi.analytics;

import android.content.Context;
import android.util.Log;

public class InMobiAnalytics {

	public static void startSession(Context context) {
		Log.d("InMobi", "session started");
	}

	public static void endSession() {
		Log.d("InMobi", "session ended");
	}
}
