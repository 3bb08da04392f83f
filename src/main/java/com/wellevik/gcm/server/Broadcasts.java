/*
 * Sends app-scoped broadcasts by prefixing actions with the caller's package name, so each host
 * app listens on its own action strings. All public methods end in broadcastGeneric, which builds
 * an Intent, attaches extras when given and calls sendBroadcast.
 */
package com.wellevik.gcm.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Broadcasts {
	
	// Custom Actions
	public static class Action {
		public static final String UNREGISTER_COMPLETED = "com.wellevik.gcm.UNREGISTER_COMPLETED";
	}
	
	// Extra keys
	public static class Extra {
		public static final String SUCCESS = "com.wellevik.gcm.SUCCESS";
	}

	// Broadcasts
	public static void broadcastAction(Context ctx, int method) {
		// For package "p" and PUT_DATA this is "p.ACTION_REGISTER"; an unknown method code gives
		// "p." because getMethodAction returns an empty string.
		String action =  ctx.getPackageName() + "." + RestConnect.getMethodAction(method);
		broadcastToApplication(ctx, action, null);
	}

	public static void broadcastInformation(Context ctx, String information) {
		Bundle extras = new Bundle();
		extras.putString("com.wellevik.gcm.INFORMATION", information);

		String action =  ctx.getPackageName() + ".ACTION_INFORMATION";
		broadcastGeneric(ctx, action, extras);
	}

    public static void broadcastSilentPush(Context ctx, Bundle extras) {
        String action =  ctx.getPackageName() + ".ACTION_SILENT";
        broadcastGeneric(ctx, action, extras);
    }
	
	public static void broadcastToApplication(Context ctx, String action, Bundle extras) {
		broadcastGeneric(ctx, action, extras);
	}

	// Generic
	private static void broadcastGeneric(Context ctx, String action, Bundle extras) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);

		// Null extras are allowed; broadcastAction always passes null.
		if (extras != null) {
			broadcastIntent.putExtras(extras);
		}
		
		ctx.sendBroadcast(broadcastIntent);
	}
}
