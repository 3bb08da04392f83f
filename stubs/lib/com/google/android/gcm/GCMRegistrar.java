/*
 * Plain stand-in for the GCM client library (com.google.android.gcm): push is not rebuilt. It makes
 * the registration id on the device and answers register/unregister with the REGISTRATION intent
 * that the app's GCMBroadcastReceiver hands to its GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registration state of this app, kept in its own preferences.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * The stand-in serves every device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws IllegalStateException when no receiver of the app takes the GCM intents.
	 */
	public static void checkManifest(Context context) {
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
			if (context.getPackageManager().queryBroadcastReceivers(newIntent(context, action), 0)
					.isEmpty()) {
				throw new IllegalStateException("No receiver for action " + action);
			}
		}
	}

	/**
	 * Makes a new registration id and sends it to the app, which gets onRegistered.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = newIntent(context, ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	/**
	 * Tells the app it is unregistered; it gets onUnregistered with the old id.
	 */
	public static void unregister(Context context) {
		Intent intent = newIntent(context, ACTION_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void onDestroy(Context context) {
	}

	/**
	 * "" when not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/**
	 * Drops the registration id and the on-server flag, so that the next start registers anew.
	 */
	public static void invalidateRegistrationDueToChanges(Context context) {
		getPreferences(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * Clears the registration id and returns the old one.
	 */
	static String clearRegistrationId(Context context) {
		String oldRegId = getRegistrationId(context);
		setRegistrationId(context, "");
		return oldRegId;
	}

	private static Intent newIntent(Context context, String action) {
		return new Intent(action).setPackage(context.getPackageName()).addCategory(
				context.getPackageName());
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
