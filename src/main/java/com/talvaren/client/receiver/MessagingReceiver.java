/*
 * Routes incoming SMS and WAP push broadcasts to MessagingService as wakeful service starts.
 * onReceive chooses which pair of actions to accept. When DeviceUtils.hasKitKat() and
 * MessagingUtils.isDefaultSmsAppNotifier(context) both hold, it takes the DELIVER actions;
 * otherwise it takes the RECEIVED actions. A matching intent gets an app-specific action and the
 * service class, then goes through startWakefulService, which holds a wake lock while the service
 * starts.
 */
package com.talvaren.client.receiver;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.talvaren.client.service.MessagingService;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.MessagingUtils;

public class MessagingReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent yields a null action, which matches none of the constants, so nothing is
		// started.
		String action = intent==null?null:intent.getAction();
		if(DeviceUtils.hasKitKat() && MessagingUtils.isDefaultSmsAppNotifier(context)) {
			if(Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action))
				handleIncomingSms(context, intent);
			else if(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action))
				handleIncomingMms(context, intent);
		} else {
			if(Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action))
				handleIncomingSms(context, intent);
			else if(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action))
				handleIncomingMms(context, intent);
		}
	}

    private void handleIncomingSms(Context context, Intent intent) {
	    // The broadcast intent itself is reused, so its extras (such as the message PDUs) reach
	    // the service along with the new action.
	    intent.setAction("com.talvaren.client.RECEIVE_SMS");
        intent.setClass(context, MessagingService.class);
        startWakefulService(context, intent);
    }
	
	private void handleIncomingMms(Context context, Intent intent) {
		// Same retargeting as the SMS path; only the custom action differs, and that is what
		// separates MMS from SMS for the service.
		intent.setAction("com.talvaren.client.RECEIVE_MMS");
        intent.setClass(context, MessagingService.class);
        startWakefulService(context, intent);
	}

}
