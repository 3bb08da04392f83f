package com.wellevik.gcm.server;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.wellevik.gcm.extras.C2DMPreferences;
import com.wellevik.gcm.objects.Result;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Intent service responsible for handling the actual REST communication with
 * the server.
 */
public class RestConnectorIntentService extends IntentService
{

    /**
     * Worker thread name for IntentService; it matches this class's canonical name.
     */
    static final String NAME = "com.wellevik.gcm.server.RestConnectorIntentService";
    private
    static final Object LOCK = GCMBaseIntentService.class;
    private
    static final String WAKELOCK_KEY = "GCM_MSTAT_LIB";
    private
    static final int MAX_BACKOFF_MS =
            (int) TimeUnit.SECONDS.toMillis(3600); // 1 hour
    private static final Random sRandom = new Random();
    private static int sCounter = 0;
    private
    static PowerManager.WakeLock sWakeLock;

    public RestConnectorIntentService()
    {
        super(NAME);
    }

    public static final String TAG = "RestConnectorIntentService";

    // This is the entry point for any connection. It simply starts
    // the RestConnectorIntentService to handle the connection.
    public static void connect(Context context, Intent intent)
    {
        // Sets this class as the explicit target, so the intent reaches this service whatever its
        // action.
        final String component = RestConnectorIntentService.class.getCanonicalName();
        runIntentInService(context, intent, component);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onHandleIntent(Intent intent)
    {
        try
        {
            Context context = getApplicationContext();
            // A null intent yields an empty action and takes the non-retry branch.
            String action = intent != null ? intent.getAction() : "";
            if ("com.wellevik.gcm.intent.RETRY".equals(action))
            {
                handleConnectivity(context, intent);
            }
            else
            {
                // Fresh requests register the retry receiver, whose filter matches the RETRY
                // broadcast that initRetry schedules; the retry branch skips this.
                ServerUtilities.setRetryBroadcastReceiver(context);
                handleConnectivity(context, intent);
            }
        }
        finally
        {
            // release the wake lock acquired in runIntentInService.
            synchronized (LOCK)
            {
                // Runs once per handled intent to pair with the acquire in runIntentInService; the
                // isHeld check avoids releasing a lock that isn't held, which throws.
                if (sWakeLock != null && sWakeLock.isHeld())
                {
                    sWakeLock.release();
                }
            }
        }
    }

    static void runIntentInService(Context context,
                                   Intent intent, String className)
    {
        synchronized (LOCK)
        {
            // Created once per process and then reused; every call still adds one acquire.
            if (sWakeLock == null)
            {
                PowerManager pm = (PowerManager) context.getSystemService(
                        Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        WAKELOCK_KEY);
            }
        }

        // Acquired before startService so the device stays awake until the finally block in
        // onHandleIntent releases it.
        sWakeLock.acquire();
        intent.setClassName(context, className);
        try
        {
            context.startService(intent);
        }
        catch (Exception e)
        {
            // The service will not run, so release the acquire made above.
            synchronized (LOCK)
            {
                if (sWakeLock.isHeld())
                {
                    sWakeLock.release();
                }
            }
        }
    }

    /**
     * Sends the request for the action given in the intent extras to the
     * REST server, schedules a retry when the request fails or can be
     * recovered, and broadcasts the outcome.
     */
    protected void handleConnectivity(Context context, Intent intent)
    {
        // Without an intent or extras, nothing is sent, retried or broadcast.
        if (intent != null)
        {
            Bundle b = intent.getExtras();
            if (b != null)
            {
                String regId = b.getString("regID");
                // Action codes come from ServerUtilities: 1 register, 2 unregister, 3 status, 4
                // sync. A missing code defaults to 0.
                int action = b.getInt("action", 0);

                JSONObject jsonObj = RestConnect.createRequest(
                        getApplicationContext(), regId);

                Result res = RestConnect.sendRequest(getApplicationContext(),
                        action, jsonObj);

                // A missing Result is retried like a recoverable failure. A non-recoverable Result
                // resets the backoff to its default.
                if (res != null)
                {
                    RestConnect.manageResponse(getApplicationContext(), res);

                    // Something failed, retry later..
                    if (res.canRecoverable())
                    {
                        initRetry(context, b);
                    }
                    else
                    {
                        ServerUtilities.resetBackoff(context);
                    }
                }
                else
                {
                    initRetry(context, b);
                }


                // Send a Broadcast to the application.
                switch (action)
                {
                    // SUCCESS only reflects whether a Result came back, so it is true even when
                    // that Result was scheduled for retry.
                    case 2:
                        if (res == null)
                        {
                            Bundle data = new Bundle();
                            data.putBoolean("com.wellevik.gcm.SUCCESS",
                                    false);

                            Broadcasts.broadcastToApplication(
                                    getApplicationContext(),
                                    "com.wellevik.gcm.UNREGISTER_COMPLETED", data);
                        }
                        else
                        {
                            Bundle data = new Bundle();
                            data.putBoolean("com.wellevik.gcm.SUCCESS",
                                    true);

                            Broadcasts.broadcastToApplication(
                                    getApplicationContext(),
                                    "com.wellevik.gcm.UNREGISTER_COMPLETED", data);
                        }
                        break;
                }

                // When syncing with GCM and no key is stored,
                // unregister from GCM.
                if(action == 4)
                {
                    // The key is read only after manageResponse has handled the response.
                    String c2dm_key = C2DMPreferences.getC2DMString(
                            getApplicationContext(), "mstat_c2dm_key");

                    if (TextUtils.isEmpty(c2dm_key))
                    {
                        GCMRegistrar.unregister(getApplicationContext());
                    }

                }

                // Sent for every action, after the unregister-specific broadcast.
                Broadcasts.broadcastAction(getApplicationContext(), action);
            }
        }
    }


    @Override
    public void onDestroy()
    {
        // Drops the retry receiver registered in onHandleIntent, so the next fresh request
        // registers a new one.
        ServerUtilities.onDestroy(getApplicationContext());
        super.onDestroy();
    }

    /**
     * Initializes the retry mechanism
     * with broadcast intent service
     */
    public void initRetry(Context context, Bundle data)
    {
        int backoff = ServerUtilities.getBackoff(context);
        // With the default 3000 ms, next_retry falls in 1500..4499 ms. Backoff must be positive,
        // because nextInt throws for zero.
        int next_retry = backoff / 2 + sRandom.nextInt(backoff);

        // schedule retry
        Intent retryIntent = new Intent("com.wellevik.gcm.intent.RETRY");
        // The original extras are copied so the retry resends the same action and regID.
        retryIntent.putExtras(data);

        // Extras take no part in PendingIntent matching. The action code is the request code, so
        // each action keeps its own retry; FLAG_UPDATE_CURRENT refreshes its extras, and set
        // replaces any alarm already pending for that action.
        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
                context, data.getInt("action", 0), retryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the retry fires once the device is awake
        // after the delay.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + next_retry,
                retryPendingIntent);

        // Next retry should wait longer.
        if (backoff < MAX_BACKOFF_MS)
        {
            // Starting from 3000 ms, the stored value doubles to 6000, 12000, and so on. The last
            // doubling, from 3,072,000, stores 6,144,000, and the value stays there.
            ServerUtilities.setBackoff(context, backoff * 2);
        }
    }
}
