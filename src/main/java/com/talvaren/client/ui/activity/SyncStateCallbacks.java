package com.talvaren.client.ui.activity;

import com.talvaren.client.ErrorItem;

/**
 * Implemented by fragments that follow the sync service. HolaBaseActivity forwards the sync state
 * broadcasts to every added fragment of this type while it listens to sync progress.
 */
public interface SyncStateCallbacks {

    public void onSyncStarted(boolean isUserTriggered);

    public void onSyncStopped(boolean isUserTriggered);

    /**
     * Returns true if the error was handled; an unhandled error of a user-triggered sync is shown
     * by the activity.
     */
    public boolean onSyncError(boolean isUserTriggered, ErrorItem error);
}
