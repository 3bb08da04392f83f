package com.talvaren.client.util;

import android.content.Context;

/**
 * Single instance made at start-up by App.
 */
public class RateController {

	private static RateController sInstance;

	private final Context mContext;

	private RateController(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		sInstance = new RateController(context.getApplicationContext());
	}
}
