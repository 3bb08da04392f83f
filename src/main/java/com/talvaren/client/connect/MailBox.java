package com.talvaren.client.connect;

import android.content.Context;

import com.talvaren.client.App;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.service.ContactUploadService;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.util.NotificationHandler;

/**
 * Handles events arriving in the Hola SMS mailbox
 * (sync requests and contact registration changes).
 */
public class MailBox {
	
	private static final boolean DEBUG = false;
	private static final String TAG = MailBox.class.getSimpleName();
	
	/**
	 * Starts a sync after a sync request
	 * 
	 * @param context
	 * @param reason the reason passed on to the sync
	 */
	public static void onSyncRequested(Context context, String reason) {
		SyncoService.startSync(context, 1, false, reason);
	}
	
	public static void onContactRegistered(Context context, String msisdn) {
		// Saves and notifies listeners only when the number was not already cached.
		if (RegisteredNumbersCache.getInstance().addNumber(msisdn)) {
			RegisteredNumbersCache.getInstance().saveCache();
			RegisteredNumbersCache.getInstance().notifyListeners();
		}
		
		// Put a quick (Synco) notification
		NotificationHandler.forRegisteredContact(App.getContext(), msisdn);
		
		// Contacts upload on every registration event, even when the number was already cached.
		ContactUploadService.uploadNow(context, 1, false);
		
		// TODO should we also check-for/create a contact-entry for the msisdn,
		// in case it doesn't exist yet???
	}
	
	public static void onContactUnRegistered(Context context, String msisdn) {
		boolean contactsChanged = false;

		NotificationHandler.cancelRegistered(context, msisdn);
		
		// Upload runs only when the number was actually removed, and as with registration the cache
		// is saved then.
		if (RegisteredNumbersCache.getInstance().removeNumber(msisdn)) {
			contactsChanged = true;
			RegisteredNumbersCache.getInstance().saveCache();
			RegisteredNumbersCache.getInstance().notifyListeners();
		}

		if (contactsChanged) {
			ContactUploadService.uploadNow(context, 1, false);
		}

	}
	
}
