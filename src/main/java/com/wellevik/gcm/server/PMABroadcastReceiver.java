package com.wellevik.gcm.server;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PMABroadcastReceiver extends BroadcastReceiver {
	
	@SuppressWarnings("unused")
	private static final String TAG = PMABroadcastReceiver.class.getSimpleName();
	
	private static boolean mReceiverSet = false; 

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent != null) {

			if (mReceiverSet == false) {
				mReceiverSet = true;

				// Save the BroadcastReceiver for Custom Retry
				String myClassName = this.getClass().getName(); 
				
				// Only a subclass is saved, the base receiver itself is skipped
				if (!myClassName.equals(PMABroadcastReceiver.class.getName())) {
					ServerUtilities.setRetryReceiverClassName(myClassName);
				}
			}
			
			// start IntentService to perform the operation
			RestConnectorIntentService.runIntentInService(context, intent, RestConnectorIntentService.class.getCanonicalName());
			
			// notify the broadcast is fully handled
            setResult(Activity.RESULT_OK, null, null);
		}
	}
}
