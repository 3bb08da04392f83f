/*
 * Callbacks for the start and stop of a sync.
 */
package com.talvaren.client.ui.fragment;

public interface SyncListener {
	public void onSyncStarted();
	public void onSyncStopped();
}
