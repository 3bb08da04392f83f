/*
 * Tells the GCM receiver which intent service to start: the custom class name saved by ConfigLib
 * when present, otherwise SharedC2DM.classReceiverService.
 */
package com.wellevik.gcm;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		
		String custom_class_name = Save.getCustomReceiverClassname(context);
		String constr_receiver_classname = SharedC2DM.classReceiverService;
				
		if(custom_class_name != null) {
			constr_receiver_classname = custom_class_name;
		}
		
		return constr_receiver_classname;
	}
}
