package com.wellevik.gcm;

/**
 * Package constants. PREFERENCE_FILE is protected, which limits it to this package and to
 * subclasses.
 */
public class Variables {
	
	/**
	 * This is PMA directory example com.wellevik.
	 */
	public static final String packageName = "com.wellevik.gcm.";
	private static final String packageSep = ".";
	
	/**
	 * This is the preferences for the connection variables to valid server of WelleVik
	 */
	protected static final String PREFERENCE_FILE = "com.wellevik.gcm";
	/**
	 * This is the description or notification sent to the device.
	 */
	public static final String EXTRA_INFO = packageName + "INFORMATION";
}
