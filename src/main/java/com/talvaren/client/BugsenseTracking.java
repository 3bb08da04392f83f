package com.talvaren.client;

import android.content.Context;

import com.bugsense.trace.BugSenseHandler;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.util.Security;
import com.talvaren.client.util.Utils;

import java.util.HashMap;

public class BugsenseTracking {
	public static final boolean DEBUG = false;

	public static final String USERID = "userID";
	private static final String DEV_KEY = "YOUR_BUGSENSE_DEV_KEY";
	private static final String PRODUCTION_KEY = "YOUR_BUGSENSE_PRODUCTION_KEY";
	private static final String TAG = "BugsenseTracking";
	private static final String CATCH = "catch";
	private static final String LOGTAG = "LOGTAG";
	
	public static void init(Context context, int cert){
		init(context, false, cert);
	}
	
	/** Initialises bug reporting (BugSense). Skipped on a debug build plugged in over USB unless forced.
	 * The user ID, when known, is also added as the user identifier */
	private static void init(Context context, boolean force, int cert) {
		// Skipped only when a debug build is also plugged in over USB. The public init always
		// passes force as false.
		if (!force && (DebugConf.isReallyInDebug(context) && DebugConf.isDeviceUSBPlugged(context))) {
			return;
		}
		final String APIKEY = getBugsenseKey(context);
		BugSenseHandler.initAndStartSession(context, APIKEY);
		
		BugSenseHandler.addCrashExtraData("Sign", Security.getCertificateName(cert));

		String holaAppID = Prefs.getUserID(context);
		// No user ID is available before login, so no user identifier is set then.
		if (holaAppID != null){
			BugSenseHandler.addCrashExtraData(USERID, holaAppID);
			BugSenseHandler.setUserIdentifier(holaAppID);
		}
	}
	
	public static String getBugsenseKey(Context context){
		final String APIKEY;
		if (DebugConf.isReallyInDebug(context)) {
			APIKEY = DEV_KEY;
		} else {
			String version = Utils.getAppVersionName(context);
			// Any version name containing "b" counts as beta and reports with the dev key.
			if (version.contains("b")){ //Beta 'version/revision'
				APIKEY = DEV_KEY;
			} else {
				APIKEY = PRODUCTION_KEY;
			}
		}
		return APIKEY;
	}
	
	public static void log(Context context, String tag, String cat, Exception e){
		HashMap<String, String> map = new HashMap<String, String>();
		// Null tag or category is replaced by "{null}", so both keys are always present in the
		// map.
		if (tag == null) {
			tag = "{null}";
		}
		if (cat == null) {
			cat = "{null}";
		}
		map.put(CATCH, cat);
		map.put(LOGTAG, tag);
		// A failure reading the user ID is printed and does not stop the report from being sent.
		try {
			String log = Prefs.getUserID(context);
			map.put(USERID, log);
		}catch(Exception ex){
      ex.printStackTrace();
		}
		BugSenseHandler.sendExceptionMap(map, e);

	}

	/**
	 * Removes some extra information that was added through
	 * {@link #addCrashExtraData(String, String)}
	 * 
	 * @param key
	 *            the key associated with the data.
	 */
	public static void removeCrashExtraData(String key){
		BugSenseHandler.removeCrashExtraData(key);
		// Removing the user ID key also clears the user identifier.
		if (USERID.equals(key)){
			BugSenseHandler.setUserIdentifier(null);
		}
	}

	/**
	 * Send custom data along with an exception, message or crash report
	 * 
	 * @param key
	 *            a unique identifier for the data.
	 * @param value
	 *            the data to send to BugSense
	 */
	public static void addCrashExtraData(String key, String value) {
		BugSenseHandler.addCrashExtraData(key, value);
	}

	public static void log(Exception ex) {
		BugSenseHandler.sendException(ex);
	}

}
