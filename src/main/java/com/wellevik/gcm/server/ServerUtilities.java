/*
 * Starts server requests and keeps the retry state that RestConnectorIntentService relies on. Each
 * connect method packs an action code and the registration id into an intent and passes it to
 * RestConnectorIntentService.connect, which runs it under a wake lock. The retry backoff lives in
 * the library's private preferences, so it survives process restarts; the service reads it,
 * schedules an alarm, doubles it after a recoverable failure and resets it after a final result.
 * One retry receiver is registered on the first non-retry request and unregistered when the
 * service is destroyed, with the class lock guarding that static field.
 */
package com.wellevik.gcm.server;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

/**
 * Helper class used to start server connections and manage the retry backoff.
 */
public class ServerUtilities
{
    // Shared preferences for PMA
    private static final String PREFERENCES = "com.wellevik.gcm";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    // Backoff timer
    private static final int DEFAULT_BACKOFF_MS = 3000; // 3 seconds
    /**
     * Preference key for the current backoff in milliseconds; while nothing is stored, getBackoff
     * falls back to 3000.
     */
    private static final String BACKOFF_MS = "backoff_ms";

    // The TAG
    private static final String TAG = "ServerUtilities";

    // The retry receiver.
    private static PMABroadcastReceiver sRetryReceiver;
    private static String sRetryReceiverClassName;


    /**
     * Called from the service's onDestroy. Setting the field to null lets the next
     * setRetryBroadcastReceiver register a new receiver, and the null check stops a second call
     * from unregistering twice.
     */
    public synchronized static void onDestroy(Context context)
    {
        if (sRetryReceiver != null)
        {
            context.unregisterReceiver(sRetryReceiver);
            sRetryReceiver = null;
        }
    }

    /**
     * Only the first call after startup or after onDestroy registers anything; later calls return
     * at once because sRetryReceiver is already set.
     */
    static synchronized void setRetryBroadcastReceiver(Context context)
    {
        if (sRetryReceiver == null)
        {
            if (sRetryReceiverClassName == null)
            {
                sRetryReceiver = new PMABroadcastReceiver();
            }
            else
            {
                try
                {
                    Class<?> clazz = Class.forName(sRetryReceiverClassName);
                    // Any failure here falls back to the default receiver: an unknown class, no
                    // usable no-arg constructor, or a class that is not a PMABroadcastReceiver
                    // (ClassCastException).
                    sRetryReceiver = (PMABroadcastReceiver) clazz.newInstance();
                }
                catch (Exception e)
                {
                    sRetryReceiver = new PMABroadcastReceiver();
                }
            }
            String category = context.getPackageName();
            IntentFilter filter = new IntentFilter(
                    "com.wellevik.gcm.intent.RETRY");
            filter.addCategory(category);
            String permission = category + ".permission.C2D_MESSAGE";
            // The receiver takes only the RETRY action and only from senders that hold
            // <package>.permission.C2D_MESSAGE.
            context.registerReceiver(sRetryReceiver, filter, permission, null);
        }
    }

    /**
     * Has an effect only while no receiver is registered, so call it before the first request or
     * after onDestroy.
     */
    protected static void setRetryReceiverClassName(String className)
    {
        sRetryReceiverClassName = className;
    }

    static void resetBackoff(Context context)
    {
        setBackoff(context, DEFAULT_BACKOFF_MS);
    }

    static int getBackoff(Context context)
    {
        final SharedPreferences prefs = getPMAPreferences(context);
        return prefs.getInt(BACKOFF_MS, DEFAULT_BACKOFF_MS);
    }

    static void setBackoff(Context context, int backoff)
    {
        final SharedPreferences prefs = getPMAPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BACKOFF_MS, backoff);
        // commit writes synchronously, so the next getBackoff sees the new value. Example: at 3000
        // the alarm fires after 1500 to 4499 ms, then 6000 is stored.
        editor.commit();
    }

    /**
     * Gets the private shared preferences of the library.
     */
    private static SharedPreferences getPMAPreferences(Context context)
    {
        return context.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
    }


    public static void connectGetStatus(Context context, final String regId)
    {
        Intent connect = new Intent(context,
                RestConnectorIntentService.class);
        connect.putExtra("action", 3);
        connect.putExtra("regID", regId);
        RestConnectorIntentService.connect(context, connect);
    }


    public static void connectPutRegister(Context context, final String regId)
    {
        Intent connect = new Intent(context,
                RestConnectorIntentService.class);
        connect.putExtra("action", 1);
        connect.putExtra("regID", regId);
        RestConnectorIntentService.connect(context, connect);
    }

    public static void connectSyncGoogleByServerStatus(Context context, final String regId)
    {
        Intent connect = new Intent(context,
                RestConnectorIntentService.class);
        // Action 4 makes the service unregister from GCM when no key is stored in C2DMPreferences.
        connect.putExtra("action", 4);
        connect.putExtra("regID", regId);
        RestConnectorIntentService.connect(context, connect);
    }


    public static void connectUnregister(Context context, final String regId)
    {
        Intent connect = new Intent(context,
                RestConnectorIntentService.class);
        // Action 2 is the one the service answers with an UNREGISTER_COMPLETED broadcast; its
        // success flag is false only when no result came back.
        connect.putExtra("action", 2);
        connect.putExtra("regID", regId);
        RestConnectorIntentService.connect(context, connect);
    }
}
