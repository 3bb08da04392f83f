/*
 * Names the intent extra keys a push payload uses for title, text, ticker, time and icon.
 */
package com.wellevik.gcm;

public class ConfigMessage {
	
	public static String tag_title = "pma_title";
	public static String tag_message = "pma_message";
	public static String tag_ticker = "pma_ticker";
	public static String tag_time = "pma_time";
	public static String tag_icon = "pma_icon";
}
