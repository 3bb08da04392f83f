/*
 * Replacement of the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh), written
 * for this app from its callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Sets up a PullToRefreshLayout: from(activity).allChildrenArePullable().listener(l).setup(layout).
 */
public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static final class SetupWizard {

		private OnRefreshListener mListener;

		SetupWizard() {
		}

		/** Every child of the layout can be pulled (the only mode there is). */
		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(mListener);
		}
	}
}
