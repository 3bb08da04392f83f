/*
 * Shows a short toast about whether a sent SMS was delivered. The lookup runs on a new background
 * thread, the status code is mapped to a string resource, and the toast is posted to the main
 * looper.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvaren.client.R;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.sync.SyncedAssociation;

public class SMSHelper {
	public static final String TAG = SMSHelper.class.getSimpleName();
	public static void updateMessageStatusFor(final Context context, final long smsID, final int desc) {
		new Thread(new Runnable() {
			public void run() {
				final Context appContext = context.getApplicationContext();
				HolaDBHelper helper = HolaDBHelper.getHelper(appContext);
				// A message with no stored association is logged, and no toast is shown.
				SyncedAssociation assoc = helper.getSyncedAssociationsFrom("device_sms_id", smsID);
				if (assoc == null) {
					Logger.e(TAG, "Was asked to display the status of a message that doesn't exist");
					return;
				}
				
				// -1 means no toast. Code 1 maps to delivered, the listed codes map to not
				// delivered, and any other code shows nothing.
				int strID = -1;
				switch(desc) {
				case 1:
					strID = R.string.sms_delivered;
					break;
				case 2:
				case 16:
				case 41:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
					strID = R.string.sms_not_delivered;
					break;
				default:
					break;
				}
				
				if (strID != -1) {
					final int messageID = strID;
					// Toasts need a looper, so show it on the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(appContext, messageID, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			
		}
		).start();
	}
}
