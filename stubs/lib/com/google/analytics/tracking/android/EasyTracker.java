/*
 * Plain stand-in for Google Analytics v3 (com.google.analytics.tracking.android), written for this
 * app.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * The app's one tracker.
 */
public class EasyTracker extends Tracker {

	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}
}
