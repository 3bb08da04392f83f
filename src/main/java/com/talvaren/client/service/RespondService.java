package com.talvaren.client.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Native;

/**
 * Service to quickly respond to an SMS without opening a conversation 
 *
 */
public class RespondService extends IntentService {
	private static final boolean DEBUG = false;
	private static final String TAG = RespondService.class.getSimpleName();

	public RespondService() {
		super(TAG);
	}
	
	@TargetApi(12)
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent is ignored when it is null, when the device is below Jelly Bean MR2, or when
		// this app is not the default SMS notifier.
		if(intent != null && DeviceUtils.hasJellyBeanMR2() && MessagingUtils.isDefaultSmsAppNotifier(this)) {
			/* Received an nonstandard request to respond to a message immediately. */
			final String action = intent.getAction();
			if ("android.intent.action.RESPOND_VIA_MESSAGE".equals(action)) {
				final Bundle extras = intent.getExtras();
				// Without extras, nothing is sent.
				if (extras != null) {

					// Get the recipient.
					final Uri uri = intent.getData();
					// The recipient is the scheme-specific part of the data URI, e.g.
					// "smsto:+15550100" gives "+15550100".
					final String recipients = uri.getSchemeSpecificPart();

					// Get the message text.
					final String messageText = extras.getString(Intent.EXTRA_TEXT);

					// Get the subject.
					extras.getString(Intent.EXTRA_SUBJECT, null);

					// Send the response message
					Native.saveAndSendMultiSMS(this, recipients, messageText);
				}
			}
		}
	}
}
