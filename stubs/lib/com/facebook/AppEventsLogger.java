/*
 * Plain stand-in for the Facebook SDK's app events (com.facebook): analytics are not rebuilt; calls
 * are logged and nothing is sent.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
		Log.d("AppEventsLogger", "activateApp " + applicationId);
	}
}
