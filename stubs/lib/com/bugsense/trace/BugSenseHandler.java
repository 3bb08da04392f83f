/*
 * Plain stand-in for the BugSense crash reporting library (com.bugsense.trace): crash reports are
 * not rebuilt; what it is handed is logged and sent nowhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the extra data and user id that go with a report, and logs each report.
 */
public class BugSenseHandler {

	private static final String TAG = "BugSense";

	private static final Map<String, String> sExtraData = new HashMap<String, String>();
	private static String sUserIdentifier;

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static synchronized void addCrashExtraData(String key, String value) {
		sExtraData.put(key, value);
	}

	public static synchronized void removeCrashExtraData(String key) {
		sExtraData.remove(key);
	}

	/** null clears it. */
	public static synchronized void setUserIdentifier(String userIdentifier) {
		sUserIdentifier = userIdentifier;
	}

	public static synchronized void sendExceptionMap(HashMap<String, String> map, Exception e) {
		Log.d(TAG, "report for " + sUserIdentifier + " " + sExtraData + " " + map, e);
	}

	public static synchronized void sendException(Exception e) {
		Log.d(TAG, "report for " + sUserIdentifier + " " + sExtraData, e);
	}
}
