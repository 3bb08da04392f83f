package com.talvaren.client.validator.avatars;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talvaren.client.validator.ValidatorService;

/**
 * Schedules periodic ValidatorService avatar validation through AlarmManager.
 */
public class AvatarValidationScheduler {
    
    private static final String TAG = AvatarValidationScheduler.class.getSimpleName();
    private static final boolean DEBUG = false;
    
    // Default to 1 hour
    private static final long EVERY = AlarmManager.INTERVAL_HOUR;
    
    public static void setValidationAlarm(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built identically in cancelAlarm, with the same action, component and request code 0, so
        // both resolve to the same PendingIntent.
        Intent i = new Intent(ValidatorService.ACTION_AVATAR_VALIDATION, null, context,
                ValidatorService.class);
        PendingIntent operation = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // First run after fifteen minutes, then repeat every EVERY milliseconds
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                EVERY, operation);
    }
    
    public static void cancelAlarm(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ValidatorService.ACTION_AVATAR_VALIDATION, null, context,
                ValidatorService.class);
        
        // Cancelling matches on the same intent and request code that setValidationAlarm used.
        PendingIntent operation = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (operation != null)
            mgr.cancel(operation);
    }

}
