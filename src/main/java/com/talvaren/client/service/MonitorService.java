package com.talvaren.client.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.talvaren.client.observer.ContactsObserver;
import com.talvaren.client.observer.MessageObserver;
import com.talvaren.client.util.Utils;

/**
 * Started, sticky service that keeps content observers registered for messages and contacts. A
 * message change only sets the static messagesChanged flag, which other code reads and resets.
 */
public class MonitorService extends Service implements MessageObserver.MessageChangedInterface {
    private static final String TAG = "MessageMonitor";
    private static final boolean DEBUG = false;

    public static final String ARGS_TARGETS = "com.talvaren.client.ARGS_TARGETS";
    public static final String ARGS_COMMAND = "com.talvaren.client.ARGS_COMMAND";

    static final int COMMAND_STOP_LISTENING = 1;
    static final int COMMAND_START_LISTENING = 2;

    /**
     * These are bit masks tested with &. 1 is bit 0 and 10 is bits 1 and 3, so 11 matches both
     * tests and each single value matches only its own.
     */
    public static final int OBSERVER_MESSAGES = 1;
    public static final int OBSERVER_CONTACTS = 10;
    public static final int OBSERVER_ALL = 11;

    private MessageObserver mMessageObserver = null;
    private ContactsObserver mContactObserver = null;

    private Handler mHandler = new Handler();

    public static boolean messagesChanged;
    private final IBinder mBinder = new LocalBinder();


    /**
     * Skipped when the service already runs.
     */
    public static void init(Context context){
        if (Utils.isServiceRunning(context, MonitorService.class)) {
            return;
        }

        Intent bindIntent = new Intent(context, MonitorService.class);
        context.startService(bindIntent);
    }

    public class LocalBinder extends Binder {
        MonitorService getService() {
            return MonitorService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        startObserving(OBSERVER_ALL);
    }

    /**
     * A null observer returns at once. So with OBSERVER_ALL and no message observer yet, the
     * contacts observer is left as it is.
     */
    public void stopObserving(int what) {
        if ((what & OBSERVER_MESSAGES) == OBSERVER_MESSAGES) {
            if (mMessageObserver == null)
                return;

            mMessageObserver.setOnChangeListener(null);
            getContentResolver().unregisterContentObserver(mMessageObserver);
        }

        if ((what & OBSERVER_CONTACTS) == OBSERVER_CONTACTS) {
            if (mContactObserver == null)
                return;

            getContentResolver().unregisterContentObserver(mContactObserver);
        }
    }

    public void startObserving(int what) {
        if ((what & OBSERVER_MESSAGES) == OBSERVER_MESSAGES) {
            if (mMessageObserver == null) {
                mMessageObserver = new MessageObserver(mHandler, this);
            }

            // Reattached because stopObserving clears the listener.
            mMessageObserver.setOnChangeListener(this);
            getContentResolver().registerContentObserver(MessageObserver.OBSERVING_URI, true, mMessageObserver);
        }

        if ((what & OBSERVER_CONTACTS) == OBSERVER_CONTACTS) {
            if (mContactObserver == null) {
                mContactObserver = new ContactsObserver(mHandler, this);
            }
            getContentResolver().registerContentObserver(ContactsObserver.OBSERVING_URI, true, mContactObserver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle args = intent.getExtras();

            if (args != null) {
                // Missing extras read as 0, which matches neither command, so such an intent
                // changes nothing.
                int command = args.getInt(ARGS_COMMAND);
                int what = args.getInt(ARGS_TARGETS);

                switch (command) {
                    case COMMAND_START_LISTENING: {
                        startObserving(what);
                        break;
                    }
                    case COMMAND_STOP_LISTENING: {
                        stopObserving(what);
                        break;
                    }
                }
            }
        }

        // After a kill the system may restart the service with a null intent, which the check
        // above ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void setChanged(boolean l) {
        messagesChanged = l;
    }

    public static void resetChanged() {
        messagesChanged = false;
    }

    @Override
    public void onSMSChanged() {
        setChanged(true);
    }

    /**
     * Goes through startService, so it also starts the service if needed. In that case onCreate
     * first registers every observer.
     */
    public static void toggleObserver(Context context, int what, boolean on) {
        Intent i = new Intent(context, MonitorService.class);
        i.putExtra(ARGS_TARGETS, what);
        i.putExtra(ARGS_COMMAND, on ? COMMAND_START_LISTENING : COMMAND_STOP_LISTENING);
        context.startService(i);
    }
}
