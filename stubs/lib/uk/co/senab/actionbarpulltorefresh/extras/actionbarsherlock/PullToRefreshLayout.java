/*
 * Replacement of the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh), written
 * for this app from its callers.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh layout for ActionBarSherlock activities, used from layout XML.
 */
public class PullToRefreshLayout extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout {

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
