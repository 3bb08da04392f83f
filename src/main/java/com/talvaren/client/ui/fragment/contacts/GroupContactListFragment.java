/*
 * Shows the contacts of one group through a GroupContactsLoader. The loader is started with the
 * fixed ID CONT_LOADER once the activity is created and is restarted on onContactNeedsRefresh.
 */
package com.talvaren.client.ui.fragment.contacts;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.Log;

import com.talvaren.client.R;
import com.talvaren.client.contacts.GroupListItem;
import com.talvaren.client.ui.loader.GroupContactsLoader;

/**
 * Contacts of one group. The group comes from the arguments under "com.talvaren.client.group".
 */
public class GroupContactListFragment extends AbstractContactListFragment {
	private static final String TAG = "GroupContactListFragment";

	private static final int CONT_LOADER = 3;

	public static Fragment newInstance() {
		final GroupContactListFragment f = new GroupContactListFragment();
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (isAdded()) {
			getLoaderManager().initLoader(CONT_LOADER, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		// The group ID stays 0 when the arguments are missing or lack the group key; missing
		// arguments are logged as an error.
		long groupId = 0;
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("com.talvaren.client.group")) {
				GroupListItem group = args.getParcelable("com.talvaren.client.group");
				groupId = group.mGroupId;
			}
		} else {
			Log.e(TAG, "ERROR: getArguments() == NULL");
		}
		Log.w(TAG, "onCreateLoader: group_id: " + groupId);
		return new GroupContactsLoader(getSherlockActivity(), groupId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
		// The empty text switches to the no-contacts message only once a load has finished.
		setEmptyText(getString(R.string.no_contacts));
		getAdapter().swapCursor(returnCursor);
		if (this.isResumed())
			setListShown(true);
		else
			setListShownNoAnimation(true);
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		getAdapter().swapCursor(null);
	}

	@Override
	protected void onContactNeedsRefresh() {
		// restartLoader discards the old loader so the group is queried again.
		getLoaderManager().restartLoader(CONT_LOADER, null, this);
	}
}
