/*
 * Broadcast receiver that passes every intent unchanged to MessagingReceiver, which does all the
 * SMS and MMS routing.
 */
package com.talvaren.client.receiver;

import android.content.Context;
import android.content.Intent;

public class MMSReceiverLegacy extends MessagingReceiver {

	private static final boolean DEBUG = false;
	private static final String TAG = "MMSReceiverLegacy";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
}
