package com.talvaren.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * Hands every broadcast to PinActivationService as wakeful work, keeping the device awake until it
 * runs.
 */
public class PinActivationReceiver extends BroadcastReceiver {
    private static final String TAG = "PinReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        WakefulIntentService.sendWakefulWork(context, PinActivationService.class);
    }
}
