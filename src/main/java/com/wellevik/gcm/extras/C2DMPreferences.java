package com.wellevik.gcm.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.ClipboardManager;

import com.wellevik.gcm.SharedC2DM;

import java.util.ArrayList;
import java.util.Map;

/**
 * Connection properties control library
 * USE THIS LIBRARY TO STORE IMPORTANT INFO
 * (ID,Key)
 */
public class C2DMPreferences {

	// ------------------------------------------------- PUBLIC VARIABLES -------------------------------------------------
	/**
	 *	back-up with the information on server that can use to tags file apply, alias save update or registration 
	 */
	public static final String PREFERENCE_FILE = "com.wellevik.c2dm";
	/**
	 * Tags and senders use files separate from the main one, so setSenders can clear its whole
	 * file without touching the id, key or token.
	 */
	public static final String PREFERENCE_FILE_TAGS = "com.wellevik.c2dm.tags";
	public static final String PREFERENCE_FILE_SENDERS = "com.wellevik.gcm.senderids";

	// ------------------------------------------------- PUBLIC METHODS ------------------------------------------------
	/**
	 * Set from response when register the mstat id key and token with the tag names that we already register
	 * @param context
	 * @param value_id
	 * @param value_key
	 * @param value_token
	 */
	public static void setC2DM (Context context, long value_id, String value_key, String value_token) {
		// Access the device's key-value storage.
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		// The id, key and token go into one commit so readers never see values from two different
		// server responses.
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(SharedC2DM.API_RESPONSE_ID, value_id);
		editor.putString(SharedC2DM.API_RESPONSE_KEY, value_key);
		editor.putString(SharedC2DM.API_RESPONSE_TOKEN, value_token);
		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * This two-argument form defaults to an empty string. The three-argument form lets callers
	 * choose, as getStatus does with a placeholder.
	 */
	public static String getC2DMString (Context context, String preferenceKey) {
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return settings.getString(preferenceKey, "");
	}
	
	public static void setC2DMNotificationsEnabled (Context context, boolean isEnable) {
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(SharedC2DM.notifications_c2dm_settings, isEnable);
		edit.commit();
	}
	
	public static String debugGetConnectivityURL (Context context) {
		final String url = getC2DMString(context,SharedC2DM.PREFERENCE_API_BASE_URL,"");
    	final String version = getC2DMString(context,SharedC2DM.PREFERENCE_API_VERSION,"");
    	// Plain concatenation: an unset base or version adds "", so with nothing stored the result
    	// is "".
    	final String address = url + version;
    	return address;
	}
	
	@Deprecated
	public static boolean isC2DMNotificationsEnabled (Context context) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Defaults to true, while the LED, vibration and sound flags default to false.
		final boolean isEnabled = settings.getBoolean(SharedC2DM.notifications_c2dm_settings, true);
		return isEnabled;
	}
	
	public static String getC2DMString (Context context, String preferenceKey, String defaultKey) {
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return settings.getString(preferenceKey, defaultKey);
	}
	
	public static void setC2DMString (Context context, String preferenceKey, String value) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putString(preferenceKey, value);
		// Commit the edits!
		editor.commit();
	}
	
	public static void copyKeyToClipboard (Context context) {
		// The key is copied only while the settings notification flag is on, which it is when
		// never set.
		if (isC2DMNotificationsEnabled(context)) {
			final String key = getC2DMString(context, SharedC2DM.API_RESPONSE_KEY);
			final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(key);
		}
	}
	
	/**
	 * The value is read and then removed, so a second pop of the same key returns "".
	 */
	protected static String popStringText (Context context, String c2dm) {
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		final String pop = settings.getString(c2dm, "");
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(c2dm);
		editor.commit();
		return pop;
	}
	
	public static boolean isLedEnabled (Context context) {
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return settings.getBoolean(SharedC2DM.notifications_c2dm_led, false);
	}
	public static boolean isVibrationEnabled (Context context) {
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return settings.getBoolean(SharedC2DM.notifications_c2dm_vibrator, false);
	}
	public static boolean isSoundEnabled (Context context) {
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return settings.getBoolean(SharedC2DM.notifications_c2dm_sound, false);
	}
	
	public static void setLedEnabled (Context context, boolean enable) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(SharedC2DM.notifications_c2dm_led, enable);
		editor.commit();
	}
	
	public static void setVibrationEnabled (Context context, boolean enable) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(SharedC2DM.notifications_c2dm_vibrator, enable);
		editor.commit();
	}
	
	public static void setSoundEnabled (Context context, boolean enable) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(SharedC2DM.notifications_c2dm_sound, enable);

		// Commit the edits!
		editor.commit();
	}
	public static void setAPIDebugable(Context context, boolean debug) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(SharedC2DM.PREFERENCE_API_DEBUGGABLE, debug);

		// Commit the edits!
		editor.commit();
	}
	
	public static boolean getAPIDebugable(Context context) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return settings.getBoolean(SharedC2DM.PREFERENCE_API_DEBUGGABLE, false);
	}
	
	public static boolean getPrefBoolean (Context context, String string_key, boolean bool) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return settings.getBoolean(string_key, bool);
	}
	
	public static boolean isNotificationEnabled (Context context) {
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Defaults to true when never set.
		return settings.getBoolean(SharedC2DM.notifications_c2dm_notify, true);
	}
	/**
	 * Use to update all the preferences without use commit all the time
	 * @param context
	 * @param preferences
	 */
	public static void setUpdatePreferences (Context context, Map<String, ?> preferences) {
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		// All entries share one editor and one commit. A null map still commits, with no changes.
		// Values of any other type, such as Double or a Set, are skipped without notice.
		final SharedPreferences.Editor editor = settings.edit();
		
		if (preferences != null) {
			for ( String key : preferences.keySet() ) {
				Object val = preferences.get(key);
				if ( val instanceof Boolean ) {
					Boolean value = (Boolean) preferences.get(key);
					editor.putBoolean(key, value);
				} else if ( val instanceof Float ) {
					Float value = (Float) preferences.get(key);
					editor.putFloat(key, value);
				} else if ( val instanceof Integer ) {
					Integer value = (Integer) preferences.get(key);
					editor.putInt(key, value);
				} else if ( val instanceof Long ) {
					Long value = (Long) preferences.get(key);
					editor.putLong(key, value);
				} else if ( val instanceof String ) {
					String value = (String) preferences.get(key);
					editor.putString(key, value);
				}
			}
		}
		
		// Commit the edits!
		editor.commit();
	}
	/**
	 * Id for the senders, needs to write with key 0 1 2 .. to respect the order
	 * @param context
	 * @param tags
	 */
	public static void setSenders (Context context, ArrayList<String> tags)
	{
		// Access the device's key-value storage.
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_SENDERS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		
		// The file is cleared first so a shorter list leaves no stale entries. Storing three
		// senders and then one leaves only key "0". A null list throws NullPointerException at
		// tags.size().
		editor.clear();
		
		// NEED to keep the tags in the same order to respect ID values
		int len=tags.size();
		for (int i = 0; i < len; i++) {
			// Each key is the sender's list index as a string: "0", "1", "2" and so on.
			editor.putString(String.valueOf(i), tags.get(i));
		}
		editor.commit();
	}
	
	private static ArrayList<String> getSenders (Context context) {
		final ArrayList<String> outputTags = new ArrayList<String>();
		/*
		 * RETRIEVE ALL THE KEYS TOGETHERS WITH IDs ATTACHED
		 */
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_SENDERS, Context.MODE_PRIVATE);
		final Map<String, ?> preferences = settings.getAll();
		
		if (preferences != null) {
			// Only String values are collected, and any other entry in the senders file is
			// ignored.
			for ( int i = 0; preferences.containsKey(String.valueOf(i)); i++ ) {
				final Object value = preferences.get(String.valueOf(i));
				if ( value instanceof String) {
					outputTags.add((String) value);
				}
			}
		}
		return outputTags;
	}
	
	public static String[] getGCMSenders (Context context) {
		final ArrayList<String> ids = getSenders(context);
		// Make sure create same size for String array
		final String[] array_ids = ids.toArray(new String[ids.size()]);
        return array_ids;
	}

}
