package com.talvaren.client.validator.avatars;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.talvaren.client.App;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.ui.fragment.preference.PreferencesActivity;
import com.talvaren.client.util.ImageUtils;
import com.talvaren.client.validator.ChangeStateColumn;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queues avatar changes per contact and uploads them over an allowed network. Intents and
 * connectivity events are all handled in order on one HandlerThread.
 */
public class AvatarUploadService extends Service {
    
    private static final boolean DEBUG = false;
    private static final String TAG = AvatarUploadService.class.getSimpleName();
    
    private static final String EXTRA_CONTACT_ID = "com.talvaren.client.contact_id";
    private static final String EXTRA_CHANGE = "com.talvaren.client.change";
    
    public static final String ACTION_ADD_AVATAR_CHANGE = "ACTION_ADD_AVATAR_CHANGE";
    public static final String ACTION_START_WORK = "ACTION_START_WORK";
    
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private ConnectivityManager mConnMgr;
    private ConnectivityReceiver mReceiver;
    private int mLastStartId;

    private PowerManager.WakeLock mWakeLock;
    /**
     * Caps the number of added or updated avatars sent per upload. Removals are not capped.
     */
    private static final int MAX_UPLOAD_SIZE = 5;
    /**
     * Transactions currently being sent. stopSelfIfIdle checks this together with mPending before
     * stopping.
     */
    private final ArrayList<AvatarTransaction> mProcessing = new ArrayList<AvatarTransaction>();
    /**
     * Keyed by contact ID, so a newer change for a contact replaces the older one.
     */
    private final HashMap<Long, AvatarTransaction> mPending = new HashMap<Long, AvatarTransaction>();
    
    private static final int EVENT_NEW_INTENT = 0;
    private static final int EVENT_QUIT = 1;
    private static final int EVENT_START_WORK = 2;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("AvatarUploadService");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
        mReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes trigger an upload attempt while the service is running.
        registerReceiver(mReceiver, intentFilter);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            
            Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        
        // The service is not restarted after being killed, and changes held only in mPending are
        // lost.
        return START_NOT_STICKY;
    }
    
    private void appendChange(long contactID, int state) {
        synchronized (mPending) {
            // Example: contact 7 queued as added and then as removed leaves a single removed
            // transaction for 7.
            mPending.put(contactID, new AvatarTransaction(contactID, state));
        }
    }
    
    public static void addtoService(Context context, long contact, int change) {
        Intent i = new Intent(context, AvatarUploadService.class);
        i.setAction(ACTION_ADD_AVATAR_CHANGE);
        i.putExtra(EXTRA_CONTACT_ID, contact);
        i.putExtra(EXTRA_CHANGE, change);
        context.startService(i);
    }
    
    public static void startWork(Context context) {
        Intent i = new Intent(context, AvatarUploadService.class);
        i.setAction(ACTION_START_WORK);
        context.startService(i);
    }
    
    private void stopSelfIfIdle() {
        stopSelfIfIdle(-1);
    }
    
    /**
     * With a startId, the service stops only if no newer start request has arrived. With -1 it
     * stops regardless.
     */
    private void stopSelfIfIdle(int startId) {
        synchronized (mProcessing) {
            if (mProcessing.isEmpty() && mPending.isEmpty()) {
                // Nothing left to process, so the service can stop
                if (startId != -1) {
                    stopSelf(startId);
                } else {
                    stopSelf();
                }
            }
        }
    }
    
    @Override
    public void onDestroy() {
        if (!mPending.isEmpty()) {
            Log.w(TAG, "AvatarUploadService exiting with transaction still pending");
        }
        
        unregisterReceiver(mReceiver);
        // Quit is posted behind the messages already queued, so those are handled before the
        // thread ends.
        mServiceHandler.sendEmptyMessage(EVENT_QUIT);
    }
    
    private String getMessageString(int what) {
        String s = "";
        switch (what) {
        case EVENT_NEW_INTENT:
            s = "EVENT_NEW_INTENT";
            break;
        case EVENT_QUIT:
            s = "EVENT_QUIT";
            break;
        case EVENT_START_WORK:
            s = "EVENT_START_WORK";
            break;
        default:
            s += what;
            break;
        }
        
        return s;
    }
    
    private void onNewIntent(Intent intent, int serviceID) {
        mLastStartId = serviceID;
        // mConnMgr is only set here, so isConnectedToAllowedNetwork returns false for any
        // connectivity event before the first intent.
        mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        String action = intent.getAction();
        if (ACTION_ADD_AVATAR_CHANGE.equals(action)) {
            Bundle e = intent.getExtras();
            // -1 marks a missing extra, and such requests are dropped.
            long contactID = e.getLong(EXTRA_CONTACT_ID, -1);
            int state = e.getInt(EXTRA_CHANGE, -1);
            
            if (contactID != -1 && state != -1) {
                appendChange(contactID, state);
            }
        } else if (ACTION_START_WORK.equals(action)) {
            initialWork(serviceID);
        }

        stopSelfIfIdle(serviceID);
    }
    
    private boolean hasPendingTransactions() {
        synchronized (mPending) {
            return !mPending.isEmpty();
        }
    }
    
    private void initialWork(int serviceID) {
        if (hasPendingTransactions()) {
            onUploadAvatars();
            
        }
    }
    
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // When logged out, every message is handled as quit. Queued intents are dropped and
            // the thread ends.
            if (!App.isLoggedIn()) msg.what = EVENT_QUIT;

            switch (msg.what) {
            case EVENT_NEW_INTENT:
                onNewIntent((Intent) msg.obj, msg.arg1);
                break;
            case EVENT_QUIT:
                getLooper().quit();
                stopSelf();
                break;
            case EVENT_START_WORK:
                initialWork(msg.arg1);
                break;
            }
            // Runs after every message, including work triggered by connectivity changes.
            stopSelfIfIdle(mLastStartId);
        }
    }
    
    private class ConnectivityReceiver extends BroadcastReceiver {
        private boolean DEBUG_CONNECTION_CHANGES = false;
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (DEBUG_CONNECTION_CHANGES) {
                    Log.v(TAG, "Connectivity changed");
                }
                
                if (isConnectedToAllowedNetwork()) {
                    mServiceHandler.sendEmptyMessage(EVENT_START_WORK);
                }
            }
        }
    }
    
    private synchronized void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Avatar Upload");
            // Not reference counted, so a single release frees the lock however many acquires came
            // before.
            mWakeLock.setReferenceCounted(false);
        }
    }
    
    private void acquireWakeLock() {
        mWakeLock.acquire();
    }
    
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
    
    private void onUploadAvatars() {
        if (isConnectedToAllowedNetwork()) {
            if (!App.isLoggedIn())
                mServiceHandler.sendEmptyMessage(EVENT_QUIT);
            else {
                createWakeLock();
                acquireWakeLock();
                
                // Removals are sent first. Updates go out only if the removals succeeded or there
                // were none.
                List<AvatarTransaction> deleted = getAllRemovedAvatars();
                boolean handled = true;
                int delSize = deleted.size();
                if (delSize > 0) {
                    handled = processAvatarTranscations(deleted);
                    
                    if (handled)
                        Log.d(TAG, "Processed " + delSize + " deleted successfully");
                }
                // Don't process any more AvatarTranscations if something happened in the last
                // lines
                if (handled) {
                    List<AvatarTransaction> added = getAllUpdatedAvatars();
                    int addSize = added.size();
                    if (addSize > 0) {
                        populateImages(added);
                        boolean processed = processAvatarTranscations(added);
                        if (processed)
                            Log.d(TAG, "Processed " + addSize + " modified successfully");
                        
                        // After a successful upload, anything still pending, such as updates beyond
                        // MAX_UPLOAD_SIZE, triggers another pass through a new start request.
                        int pendingCount = mPending.size();
                        if (processed && pendingCount > 0) {
                            AvatarUploadService.startWork(this);
                        }
                    }
                }
                
                releaseWakeLock();
            }
        }
    }
    
    /**
     * Returns true only when the connector reports success. A SOAP fault counts as failure and
     * leaves the transactions in mPending for a later attempt.
     */
    private boolean processAvatarTranscations(List<AvatarTransaction> transactions) {
        boolean connectionSuccess = false;
        synchronized (mProcessing) {
            mProcessing.addAll(transactions);
        }
        try {
            connectionSuccess = Connector.avatarUpload(this, transactions);
        }
        catch (SoapFaultException e) {}
        
        if (connectionSuccess) {
            HolaDBHelper helper = HolaDBHelper.getHelper(this);
            // The database is marked before the transactions leave mPending.
            helper.markAvatarsAsHandled(transactions);
            
            removeTransactions(transactions);
        }
        
        synchronized (mProcessing) {
            mProcessing.removeAll(transactions);
        }
        
        return connectionSuccess;
    }
    
    private void populateImages(List<AvatarTransaction> transactions) {
        for (AvatarTransaction trans : transactions) {
            InputStream stream = ImageUtils.openPhoto(trans.getContactID(), getContentResolver());
            // A contact without a photo gets no image, so only its ID is sent.
            if (stream != null) {
                Bitmap image = BitmapFactory.decodeStream(stream, null, null);
                try {
                    stream.close();
                } catch (IOException e) {}
                // A photo that cannot be decoded is sent like no photo, with only the ID.
                if (image != null) {
                    trans.setAvatarReference(image);
                    // Safe to recycle here because setAvatarReference has already read the bitmap.
                    image.recycle();
                }
            }
        }
    }
    
    private void removeTransactions(List<AvatarTransaction> transactions) {
        for (AvatarTransaction transaction : transactions) {
            mPending.remove(transaction.getContactID());
        }
    }
    
    private List<AvatarTransaction> getAllUpdatedAvatars() {
        return getTransactions(false);
    }
    
    private List<AvatarTransaction> getAllRemovedAvatars() {
        return getTransactions(true);
    }
    
    private List<AvatarTransaction> getTransactions(boolean getDeleted) {
        List<AvatarTransaction> returning = new ArrayList<AvatarTransaction>();
        int pendingCount = mPending.size();
        
        if (pendingCount == 0) return returning;
        
        // Deleted avatars are all returned at once, modifications are limited per upload
        int count = 0;
        Set<Map.Entry<Long, AvatarTransaction>> set = mPending.entrySet();
        Iterator<Map.Entry<Long, AvatarTransaction>> iter = set.iterator();
        // All removals are taken, but other states stop at MAX_UPLOAD_SIZE. HashMap order decides
        // which updates go first. Example: 8 pending updates send 5 now and 3 on the next pass.
        while (iter.hasNext() && (getDeleted || count < MAX_UPLOAD_SIZE)) {
            Map.Entry<Long,  AvatarTransaction> entry = iter.next();
            if (getDeleted && entry.getValue().getState() == ChangeStateColumn.STATE_REMOVED) {
                returning.add(entry.getValue());
                count++;
            } else if (!getDeleted && entry.getValue().getState() != ChangeStateColumn.STATE_REMOVED) {
                returning.add(entry.getValue());
                count++;
            }
        }
        
        return returning;
    }
    
    /**
     * With the wifi-only preference only TYPE_WIFI counts. Any other preference accepts every
     * connected network.
     */
    public boolean isConnectedToAllowedNetwork() {
        if (mConnMgr != null) {
            NetworkInfo activeNetwork = mConnMgr.getActiveNetworkInfo();
            if (activeNetwork != null) {
                boolean isConnected = activeNetwork.isConnected();
                
                if (isConnected) {
                    int networkType = activeNetwork.getType();
                    
                    // Check if connected to the user's wanted network type
                    String allowerdType = PreferencesActivity.getAvatarUploadType(this);
                    if (getString(R.string.upload_avatar_wifi_only).equals(allowerdType)) {
                        if (networkType == ConnectivityManager.TYPE_WIFI) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    public static void stopService(Context context) {
        Intent i = new Intent(context, AvatarUploadService.class);
        context.stopService(i);
    }

}
