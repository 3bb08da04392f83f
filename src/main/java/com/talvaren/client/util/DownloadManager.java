package com.talvaren.client.util;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

/**
 * Keeps the download state of each MMS notification in memory, by the string of its message uri:
 * 128 not started, 129 downloading, 135 failed (ConversationListAdapter reads them).
 */
public class DownloadManager {

    private static DownloadManager sInstance;

    private final HashMap<String, Integer> mStates = new HashMap<String, Integer>();

    private DownloadManager() {
    }

    public static void init(Context context) {
        sInstance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return sInstance;
    }

    /**
     * 128 when no state was marked.
     */
    public synchronized int getState(Uri uri) {
        Integer state = mStates.get(uri.toString());
        return state == null ? 128 : state;
    }

    public synchronized void markState(Uri uri, int state) {
        mStates.put(uri.toString(), state);
    }
}
