/*
 * Works out how many messages a sync batch may carry: a quarter of the app's memory class,
 * converted to bytes, divided by an assumed 500-byte message size and capped at 1000. getInstance
 * builds the instance lazily, and the constructor fixes the limit, so every later getSyncLimit
 * call reuses that one value.
 */
package com.talvaren.client.sync;

import android.app.ActivityManager;
import android.content.Context;

import com.talvaren.client.App;

public class SyncConfig {

    public static final boolean VALIDATE_CHARS = true;
    private static final boolean DEBUG = false;

    private static final long KILOBYTE_TO_BYTES = (long)1024;
    private static final long MEGABYTE_TO_BYTES = KILOBYTE_TO_BYTES * KILOBYTE_TO_BYTES;
    private static final int MAX_SMSLIMIT = 1000;
    // Message assumed to be 500bytes long
    private static final long MESSAGE_SIZE = 500;

    private static SyncConfig sInstance;
    private static final String TAG = SyncConfig.class.getSimpleName();

    private static final String TAG_RAM = "RAM";

    private final int sSyncLimit;

    private SyncConfig(){
        sSyncLimit = calculateSyncLimit();
    }

    public static SyncConfig getInstance(){
        if(sInstance == null) {
            sInstance = new SyncConfig();
        }
        return sInstance;
    }

    /**
     * For a memory class of 64 MB: 0.25 × 64 = 16 MB = 16,777,216 bytes, and 16,777,216 / 500 =
     * 33,554 messages, which the cap reduces to 1000.
     */
    private int calculateSyncLimit(){
        int messageCount =(int) (getAvailableRam(0.25f) / MESSAGE_SIZE);
        if(messageCount > MAX_SMSLIMIT) {
            messageCount = MAX_SMSLIMIT;
        }
        return messageCount;
    }

    public int getSyncLimit() {
        return sSyncLimit;
    }

    private static final long getAvailableRam(float percent){
        // Only fractions above 0.1 and up to 0.25 are accepted; any other value throws before the
        // system service is read.
        if(percent <= 0.1 || percent > 0.25){
            throw new RuntimeException("Invalid percentage given" +
                                       " (" + (100 * percent) + "%)");
        }
        android.app.ActivityManager am = (android.app.ActivityManager)
                App.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        int memoryClass = am.getMemoryClass();
        float maxRam = (percent * memoryClass);

        return (long) (maxRam * MEGABYTE_TO_BYTES);
    }


}
