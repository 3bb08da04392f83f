package com.wellevik.gcm;

/**
 * Simple R to retrieve the id of the strings
 */
public final class R {
	public static final class string {
		public static final int app_name=2131558464;
	}
}
