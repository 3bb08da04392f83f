/*
 * Plain stand-in for the InMobi SDK (com.inmobi): ads and analytics are not rebuilt; calls are
 * logged and nothing is sent.
 */
package com.inmobi.commons;

import android.content.Context;
import android.util.Log;

public class InMobi {

	public enum LOG_LEVEL {
		NONE
	}

	public static void setLogLevel(LOG_LEVEL level) {
	}

	public static void initialize(Context context, String appId) {
		Log.d("InMobi", "initialize " + appId);
	}
}
