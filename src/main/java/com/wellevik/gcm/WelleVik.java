package com.wellevik.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.gcm.exception.PMANotInitializedException;
import com.wellevik.gcm.extras.C2DMPreferences;
import com.wellevik.gcm.server.Broadcasts;
import com.wellevik.gcm.server.ServerUtilities;

import java.util.ArrayList;

/**
 * Static entry point with no instance state. Settings and server responses are kept in shared
 * preferences, so any component with a Context can call it.
 */
public class WelleVik {
	
	/**
	 * Initialize GCM, make necessary step to initialize library.
	 * Errors are printed instead of thrown, see {@link #initUnhandled(Context)}
	 * @param context
	 */
	public static void init (Context context) {
		// Prints a PMANotInitializedException instead of throwing it. Callers that must react to a
		// failed init use initUnhandled.
		try {
			initUnhandled(context);
		} catch (PMANotInitializedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialize GCM, make necessary step to initialize library.
	 * @param context
	 * @exception  {@link PMANotInitializedException}
	 */
	public static void initUnhandled (Context context) throws PMANotInitializedException {
		ConfigLib.init(context);
	}
	
	/**
	 * Set you Google Sender ID and then request to registered with the connector
	 * @param context
	 * @param senderID
	 */
	public static void register (Context context, String senderID) {
		// A null or empty sender ID is treated as a request to unregister, and the stored sender
		// is left unchanged.
		if (TextUtils.isEmpty(senderID)) {
			unregister(context);
			return;
		}
		// The sender is stored first because checkUpdateSenderId reads it back through
		// getGoogleSenderID and register(context) checks it with hasValidSenders.
		ConfigGCM.setGoogleSenderID(senderID);
		ConfigGCM.checkUpdateSenderId(context, ConfigGCM.getGoogleSenderID());
		register(context);
	}
	
	/**
	 * Set list of Google Sender IDs and then request to registered with the connector
	 * @param context
	 * @param senderIDs
	 */
	public static void register (Context context, ArrayList<String> senderIDs) {
		// The list form follows the same rule: a null or empty list unregisters instead of storing
		// anything.
		if (senderIDs == null || senderIDs.size() == 0) {
			unregister(context);
			return;
		}
		ConfigGCM.setGoogleSenderID(senderIDs);
		ConfigGCM.checkUpdateSenderId(context, ConfigGCM.getGoogleSenderID());
		register(context);
	}
	
	/**
	 * If GCM is not already registered start the procedure of GCM server
	 * @param context
	 */
	private static void register (Context context) {
		String bInformation = "";
		try {
			// A device without GCM support sets the stop flag and skips registration. From then on
			// getLibraryCompatible, and so canReceivePush, return false.
			GCMRegistrar.checkDevice(context);
		} catch (Exception e) {
			e.printStackTrace();
			Save.stopLibrary(context, true);
			return;
		}
		
		// In debug mode a manifest error is not caught, so a misconfigured app fails at once.
		// Otherwise it stops the library the same way an unsupported device does.
		if (Save.getDebugMode(context)) {
			GCMRegistrar.checkManifest(context);
		} else {
			try {
				GCMRegistrar.checkManifest(context);
			} catch (Exception e) {
				e.printStackTrace();
				Save.stopLibrary(context, true);
				return;
			}
		}
		
		// There are three paths. With no registration id, GCM is asked for one with the stored
		// senders. When registered with GCM and the server, data is uploaded only if stale. When
		// registered with GCM but not the server, it is synced.
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (TextUtils.isEmpty(regId)) {
			if (ConfigGCM.hasValidSenders(context)) {
				GCMRegistrar.register( context, C2DMPreferences.getGCMSenders(context) );
			} else {
				Log.w("wellevik"," SEMI-DEAD do not know what to do!!! ");
			}
		} else {
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Skips registration.
				final String mStatToken = C2DMPreferences.getC2DMString(context, SharedC2DM.API_RESPONSE_TOKEN, "");
				// The server copy counts as current only when the stored token equals this regId
				// and no local data has changed. Either difference triggers a new upload.
				if (regId.equals(mStatToken) && !ConfigApp.isDataChanged(context)) {
					bInformation+="\nNo need to connect m-stat data there seem up to date!";
				} else {
					ServerUtilities.connectPutRegister(context, regId);
				}
			} else {
				// if gcm registered but not there the gcm on pma connector then try set the gcm to active sender
				ServerUtilities.connectSyncGoogleByServerStatus(context, regId);
			}
		}
		
		// Only the skip path appends text, so the broadcast is sent only when an upload was judged
		// unnecessary.
		if (!TextUtils.isEmpty(bInformation)) {
    		Broadcasts.broadcastInformation(context, bInformation);
    	}
	}
	
	/**
	 * unregister with the GCM server
	 * @param context
	 */
	public static void unregister (Context context) {
		GCMRegistrar.unregister(context);
	}
	
	/**
	 * Update the status with the server
	 * @param context
	 */
	public static void requestStatus (Context context) {
		String regId = GCMRegistrar.getRegistrationId(context);
		// An empty id means the device is not registered with GCM. The client is told through
		// broadcastAction instead of a server call.
		if (!regId.equals("")) {
			ServerUtilities.connectGetStatus(context, regId);
		} else {
			Broadcasts.broadcastAction(context, 3);
		}
	}
	
	/**
	 * The status is about the notification key and the id of the device
	 * @param context
	 * @return always string not null for debugging.
	 */
	public static String getStatus (final Context context) {
		// Unlike getDeviceKey, this returns placeholder text when no key is stored, so it cannot
		// tell whether the device is registered.
		final String str = C2DMPreferences.getC2DMString(context, SharedC2DM.API_RESPONSE_KEY, "Status: key is empty");
		return str;
	}
	
	/**
	 * the notification key is the unique device id on own WelleVik account.
	 * @param context
	 * @return empty String if still not register the device on server
	 */
	public static String getDeviceKey (final Context context) {
		return C2DMPreferences.getC2DMString(context, SharedC2DM.API_RESPONSE_KEY, "");
	}
	
	/**
	 * Send to WelleVik all the data if necessary
	 * @param context
	 */
	public static void sendOfflineData (Context context) {
		String regId = GCMRegistrar.getRegistrationId(context);
		
		// With no registration id the full registration path runs instead of a direct upload.
		if (TextUtils.isEmpty(regId)) register(context);
		else ServerUtilities.connectPutRegister(context, regId);
	}
	
	/**
	 * Sets tags and in case of online 
	 * device is register it import the data online
	 * and automatic make update on server
	 * @param tags
	 */
	public static void setTagsOnline (Context context, ArrayList<String> tags) {
		// The tags are stored before sendOfflineData so that the upload carries the new values.
		ConfigApp.setTags(context, tags);
		sendOfflineData(context);
	}
	
	/**
	 * Sets alias and in case of online 
	 * device is register it import the data online
	 * and automatic make update on server
	 * @param alias
	 */
	public static void setAliasOnline (Context context, String alias) {
		ConfigApp.setAlias(context, alias);
		sendOfflineData(context);
	}
	
	/**
	 * Set external identifier to give to WelleVik database on remote
	 * @param context 
	 * @param identifier 
	 * @param force_update if true it always call the update, otherwise
	 * only if is different then the original then the data send again.
	 */
	public static void setIdentifierOnline (Context context, String identifier, boolean force_update) {
		// The identifier is stored before the isDataChanged check so the comparison sees the new
		// value.
		ConfigApp.setIdentifier(context, identifier);
		// If the old one is the same as the new on the compare skip the update
		// unless is asked by force_update flag.
		if (force_update) {
			sendOfflineData(context);
		} else {
			if (ConfigApp.isDataChanged(context)) {
				sendOfflineData(context);
			}
		}
	}

	/**
	 * Check if the device is functionality compatiable
	 * and already has a device key.
	 * @param context
	 * @return
	 */
	public static boolean canReceivePush (Context context) {
		// Both conditions are required: register must not have stopped the library, and a
		// server-issued key must be stored.
		if (Save.getLibraryCompatible(context) && !TextUtils.isEmpty(getDeviceKey(context))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Passes the application context to {@link GCMRegistrar#onDestroy(Context)}
	 * @param context
	 */
	public static void onDestroy (Context context) {
		// The application context is always passed on, whatever context the caller supplied.
		GCMRegistrar.onDestroy(context.getApplicationContext());
	}
	
	/*
	 * DEBUGABLE TOOLS
	 */
	
	/**
	 * ONLY FOR DEBUGING REASON
	 */
	public static void printInitValues (Context context) {
		// Reads the same values as logInitValues but writes them to the log.
		Log.i("wellevik"," ------------- PMA Start Init --------------- ");
		Log.i("wellevik","Limited Key: " + Save.getLimitedApiKey(context));
		Log.i("wellevik","Environment: " + Save.getEnvironmentForPMAServer(context));
		Log.i("wellevik","URL: " + C2DMPreferences.debugGetConnectivityURL(context));
		Log.i("wellevik","Custom class receiver: " + Save.getCustomReceiverClassname(context));
		Log.i("wellevik"," ------------- PMA End init --------------- ");
	}
	
	/**
	 * ONLY FOR DEBUGING REASON
	 */
	public static String logInitValues (Context context) {
		String log = "";
		log+="Limited Key: " + Save.getLimitedApiKey(context) +"\n";
		log+="Environment: " + Save.getEnvironmentForPMAServer(context) +"\n";
		log+="URL: " + C2DMPreferences.debugGetConnectivityURL(context) +"\n";
		log+="Custom class receiver: " + Save.getCustomReceiverClassname(context) +"\n";
		return log;
	}
	
}
