/*
 * Replacement of the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh), written
 * for this app from its callers.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	/**
	 * A pull on view started a refresh.
	 */
	void onRefreshStarted(View view);
}
