package com.wellevik.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import gr.valnedor.utils.Retriever;

import java.util.Locale;

/**
 * Static accessors for library settings in the Variables.PREFERENCE_FILE preference file. Every
 * write commits synchronously.
 */
public class Save {
	
	/*
	 * Limited API KEY
	 */
	
	public static void limitedApiKey (Context context, String limited_api_key) {
    	// Access the device's key-value storage.
    	SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();

    	editor.putString("com.wellevik.gcm.limited_api_key", limited_api_key);

    	// Commit the edits!
    	editor.commit();
    }
	
	/**
	 * Returns an empty string when no key has been stored.
	 */
	public static String getLimitedApiKey (Context context) {
    	// Access the device's key-value storage.
    	final SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	final String key = settings.getString("com.wellevik.gcm.limited_api_key", "");
    	return key;
    }
	
	/*
	 * Environment
	 */
	
	public static void environment (Context context, String environment) {
    	// Access the device's key-value storage.
    	SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();

    	editor.putString("com.wellevik.gcm.environment", environment);

    	// Commit the edits!
    	editor.commit();
    }
	
	/**
	 * Maps the stored environment to a lowercase name. UNDEFINED falls back to development,
	 * AUTOMATIC follows the app's debuggable state, and any other value passes through. For
	 * example, AUTOMATIC in a non-debuggable build gives "production".
	 */
	public static String getEnvironmentForPMAServer (Context context) {
    	// Access the device's key-value storage.
    	final SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	final String environment = settings.getString("com.wellevik.gcm.environment", null);
    	PMAEnvironment env = PMAEnvironment.getEnum(environment);
    	switch (env) {
    	case UNDEFINED:
    		env = PMAEnvironment.DEVELOPMENT;
    		break;
    	case AUTOMATIC:
    		final boolean is_debugable = Retriever.isAppInDebugMode(context);
    		if (is_debugable) {
    			env = PMAEnvironment.DEVELOPMENT;
    		} else {
    			env = PMAEnvironment.PRODUCTION;
    		}
    		break;
    	default:
    		break;
    	}
    	// Locale.US keeps the case mapping fixed, so the "I" in PRODUCTION is not lowered to a
    	// dotless i under Turkish locale rules.
    	return env.name().toLowerCase(Locale.US);
    }
	
	
	
	/*
	 * Custom class receiver
	 */
	
	public static void customReceiverClassname (Context context, String class_receiver) {
    	// Access the device's key-value storage.
    	SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();

    	editor.putString("com.wellevik.gcm.custom_class_receiver", class_receiver);

    	// Commit the edits!
    	editor.commit();
    }
	
	public static String getCustomReceiverClassname (Context context) {
    	// Access the device's key-value storage.
    	SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	// Returns null, not an empty string, when no custom receiver is set.
    	return settings.getString("com.wellevik.gcm.custom_class_receiver", null);
    }
	
	/*
	 * DEBUG MODE
	 */
	
	public static void debugMode (Context context, boolean debug) {
    	// Access the device's key-value storage.
    	SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();

    	editor.putBoolean("com.wellevik.gcm.debug", debug);

    	// Commit the edits!
    	editor.commit();
    }
	
	public static boolean getDebugMode (Context context) {
    	// Access the device's key-value storage.
    	SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	// Defaults to false, so register catches manifest errors unless debug mode was switched
    	// on.
    	return settings.getBoolean("com.wellevik.gcm.debug", false);
    }
	
	/*
	 * Library not compatible or other reason to stop the functionality
	 */
	
	public static void stopLibrary (Context context, boolean stop) {
    	// Access the device's key-value storage.
    	SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();

    	// The stored flag is negative: true means the library is stopped. getLibraryCompatible
    	// inverts it, so a missing key reads as compatible.
    	editor.putBoolean("com.wellevik.gcm.lib_not_supported", stop);

    	// Commit the edits!
    	editor.commit();
    }
	
	public static boolean getLibraryCompatible (Context context) {
    	// Access the device's key-value storage.
    	final SharedPreferences settings = context.getSharedPreferences(Variables.PREFERENCE_FILE, Context.MODE_PRIVATE);
    	return !settings.getBoolean("com.wellevik.gcm.lib_not_supported", false);
    }
}
