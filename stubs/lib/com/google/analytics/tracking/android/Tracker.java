/*
 * Plain stand-in for Google Analytics v3 (com.google.analytics.tracking.android): analytics are not
 * rebuilt; hits are logged and sent nowhere.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the values set on it and logs each hit together with them.
 */
public class Tracker {

	private static final String TAG = "GAv3";

	private final Map<String, String> fields = new HashMap<String, String>();

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		Log.d(TAG, "hit " + hit);
	}
}
