package com.talvaren.client.push;

import android.content.Context;

import com.talvaren.client.R;
import com.talvaren.client.ui.HolaBaseActivity;
import com.wellevik.gcm.WelleVik;

/**
 * The app's side of push: starts the com.wellevik.gcm library and hands it the identifier the
 * backend gives at login and sync.
 */
public class HolaPush {

	/**
	 * Starts the library and registers with the app's GCM sender id.
	 */
	public static void init(Context context) {
		WelleVik.init(context);
		WelleVik.register(context, context.getString(R.string.gcm_sender_id));
	}

	/**
	 * True once the library is usable and the push server has given this device its key.
	 */
	public static boolean getRegistered(Context context) {
		return WelleVik.canReceivePush(context);
	}

	/**
	 * Stores the backend's identifier for this device with the library, which uploads it when it
	 * changed.
	 */
	public static void receivedPlatformIdentifier(Context context, String identifier) {
		WelleVik.setIdentifierOnline(context, identifier, false);
	}

	/**
	 * Clears the identifier, as when the user was kicked out.
	 */
	public static void removedPlatformIdentifier(Context context) {
		WelleVik.setIdentifierOnline(context, "", false);
	}

	/**
	 * Unregisters from push before the server environment changes; the library then broadcasts
	 * com.wellevik.gcm.UNREGISTER_COMPLETED.
	 */
	public static void switchEnvironment(HolaBaseActivity activity) {
		WelleVik.unregister(activity);
	}
}
