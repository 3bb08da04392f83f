/*
 * Lists contact groups from the provider's group summary, keeps the fragment instance across
 * configuration changes, and opens a group's contacts when a row is tapped. onActivityCreated
 * builds the adapter and starts loader CONT_LOADER, and onResume reloads through reloadContacts.
 * Results go through onLoadFinished into GroupListAdapter. On click, rows are mapped back to
 * cursor positions to build a GroupListItem.
 */
package com.talvaren.client.ui.fragment.contacts;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.contacts.GroupListItem;
import com.talvaren.client.ui.adapter.GroupListAdapter;
import com.talvaren.client.ui.fragment.HolaListFragment;
import com.talvaren.client.util.Utils;

public class GroupListFragment extends HolaListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "GroupListFragment";
	private static final boolean DEBUG = false;

	private static final int CONT_LOADER = 1;

	/**
	 * Columns read from each group summary row, including the count of members with phones and the
	 * account fields used for sorting.
	 */
	private static final String[] PROJECTION = new String[] {
			ContactsContract.Groups._ID,
			ContactsContract.Groups.TITLE,
			ContactsContract.Groups.SUMMARY_WITH_PHONES,
			ContactsContract.Groups.GROUP_VISIBLE,
			ContactsContract.Groups.ACCOUNT_NAME,
			ContactsContract.Groups.ACCOUNT_TYPE,
			ContactsContract.Groups.SOURCE_ID
	};

	/**
	 * Records which visibility clause the last query used.
	 */
	private boolean pref_in_visible_group;

	private GroupListAdapter mAdapter;

	String mCurFilter;

	public static Fragment newInstance() {
		final GroupListFragment f = new GroupListFragment();
		return f;
	}

	private void reloadContacts() {
		if (!isAdded())
			return;
		Utils.startLoader(getLoaderManager(), CONT_LOADER, null, this);
	}

	public GroupListFragment() {
		super();
		// Keeps this instance across activity re-creation instead of building a new one.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		final int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		view.setBackgroundResource(R.drawable.fragment_background);
		view.setPadding(padding, 0, padding, 0);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shows a loading message until onLoadFinished replaces it with the no-groups text.
		setEmptyText(getString(R.string.loading_groups));
		setHasOptionsMenu(true);

		mAdapter = new GroupListAdapter(getSherlockActivity(), null);

		getListView().setFastScrollEnabled(true);
		getListView().setDrawingCacheEnabled(false);
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		getListView().setDivider(null);

		// Converts 10sp to pixels for the list padding; at a scaled density of 2.0 this is 20
		// pixels.
		final float sizeInSp = 10f;
		int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeInSp, getResources()
				.getDisplayMetrics()));
		getListView().setPadding(padding, 0, padding, 0);

		setListAdapter(mAdapter);
		setListShown(false);

		pref_in_visible_group = getGroupVisiblity();

		if (isAdded()) {
			Utils.startLoader(getLoaderManager(), CONT_LOADER, null, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadContacts();
	}

	/**
	 * Always false here, so onCreateLoader always uses the GROUP_VISIBLE > -1 clause.
	 */
	boolean getGroupVisiblity() {
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		String extra_args_value = "";
		if (getGroupVisiblity()) {
			pref_in_visible_group = true;
			extra_args_value = " AND (" + ContactsContract.Groups.GROUP_VISIBLE + " > 0 ) ";
		} else {
			pref_in_visible_group = false;
			extra_args_value = " AND (" + ContactsContract.Groups.GROUP_VISIBLE + " > -1 ) ";
		}

		Uri baseUri;
		// When mCurFilter is set, it is appended URI-encoded to the summary URI and fast scroll is
		// turned off while filtered.
		if (mCurFilter != null) {
			baseUri = Uri.withAppendedPath(Groups.CONTENT_SUMMARY_URI, Uri.encode(mCurFilter));
			getListView().setFastScrollEnabled(false);
		} else {
			baseUri = Groups.CONTENT_SUMMARY_URI;
			getListView().setFastScrollEnabled(true);
		}

		// Keeps only groups with at least one member that has a phone number, sorted by account
		// name and then title.
		String selection = "(( " + Groups.SUMMARY_WITH_PHONES + " > 0 ) " + extra_args_value + ")";
		return new CursorLoader(getSherlockActivity(), baseUri,
				PROJECTION,
				selection,
				null,
				Groups.ACCOUNT_NAME + " COLLATE LOCALIZED ASC, " + Groups.TITLE + " COLLATE LOCALIZED ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
		setEmptyText(getString(R.string.no_groups));
		mAdapter.swapCursor(returnCursor);
		if (this.isResumed())
			setListShown(true);
		else
			setListShownNoAnimation(true);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onDestroy() {
		// Closes the adapter's cursor if it is still open, then detaches it.
		final Cursor c = mAdapter.getCursor();
		if (null != c && !c.isClosed()) {
			c.close();
		}
		mAdapter.swapCursor(null);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final Cursor cursor = mAdapter.getCursor();
		// List positions are converted to cursor positions; one that maps to no row
		// (INVALID_POSITION) is ignored.
		final int curPos = mAdapter.getCursorPositionForPosition(position);
		if (curPos != AdapterView.INVALID_POSITION) {
			cursor.moveToPosition(curPos);
			GroupListItem item = GroupListItem.from(getResources(), cursor);

			Open.contactActivityByGroup(getSherlockActivity(), item);
		}
	}
}
