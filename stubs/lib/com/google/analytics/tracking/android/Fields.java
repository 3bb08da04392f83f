/*
 * Plain stand-in for Google Analytics v3 (com.google.analytics.tracking.android), written for this
 * app.
 */
package com.google.analytics.tracking.android;

/**
 * Hit parameter names.
 */
public class Fields {

	/** "&cd" followed by the slot number, for example "&cd9". */
	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
