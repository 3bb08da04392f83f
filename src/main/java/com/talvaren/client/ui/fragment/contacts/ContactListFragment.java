/*
 * Lists phone contacts from the system contacts provider in one of three modes: all contacts,
 * contacts via HolaContactCursorLoader, or contacts via NonHolaContactCursorLoader. It offers
 * optional search, and the selection is either returned to the calling activity or sent as a bulk
 * invitation. The mode in m_ShowMethod doubles as the loader ID, so resume, search changes and
 * contact-cache updates all reload through refreshLoader and onCreateLoader into onLoadFinished.
 * The ContactsManager listener is added in onResume and removed in onPause, so cache callbacks
 * arrive only while resumed. In the non-Hola mode the selection is capped at MAX_ALLOWED_CONTACTS.
 */
package com.talvaren.client.ui.fragment.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.contacts.ContactListItem;
import com.talvaren.client.contacts.GroupListItem;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.adapter.ContactListAdapter;
import com.talvaren.client.ui.dialog.InvitationDialog;
import com.talvaren.client.ui.loader.HolaContactCursorLoader;
import com.talvaren.client.ui.loader.NonHolaContactCursorLoader;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.Utils;
import com.talvaren.client.widget.MySearchView;

import java.util.List;

public class ContactListFragment extends AbstractContactListFragment implements SearchView.OnQueryTextListener,
		SearchView.OnCloseListener, ContactsManager.ContactChangeListener {
	private static final String TAG = "ContactListFragment";
	private static final boolean LOCAL_DEBUG = false;

	/**
	 * Upper bound on selected contacts in SHOW_NON_HOLA_CONTACTS mode, enforced in
	 * onContactSelected and shown in the subtitle by changeSubtitle.
	 */
	private static final int MAX_ALLOWED_CONTACTS = 10;

	/**
	 * Bundle keys under which onSaveInstanceState stores the mode and search flag, read back in
	 * onCreate.
	 */
	private static final String ARG_SHOW_METHOD = "com.talvaren.client.show_method";
	private static final String ARG_SEARCH_ENABLED = "com.talvaren.client.allow_search";
	private boolean isSearchEnabled = false;

	/**
	 * Modes for m_ShowMethod; refreshLoader also passes the same value as the loader ID, which
	 * onCreateLoader matches against these constants.
	 */
	public static final int SHOW_ALL_CONTACTS = 1;
	public static final int SHOW_HOLA_CONTACTS = 2;
	public static final int SHOW_NON_HOLA_CONTACTS = 3;

	private int m_ShowMethod;
	private SearchView mSearchView;
	/**
	 * Current search text, or null when no search is active; a non-null value switches
	 * onCreateLoader to the filter URI.
	 */
	private String mCurFilter;

	private static final String FM_TAG_INVITE = "talvaren:invitedial";

	public static Fragment newInstance() {
		return newInstance(SHOW_ALL_CONTACTS, true);
	}

	public static Fragment newInstance(int a_ShowMethod) {
		return newInstance(a_ShowMethod, true);
	}

	/**
	 * The mode and search flag are set on fields rather than in the arguments bundle, so they
	 * survive re-creation only through onSaveInstanceState and onCreate.
	 */
	public static Fragment newInstance(int a_ShowMethod, boolean allowSearch) {
		final ContactListFragment fragment = new ContactListFragment();
		fragment.setSearchEnabled(allowSearch);
		fragment.setShowMethod(a_ShowMethod);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		// In the Hola-only mode the default empty view is swapped for a scrollable panel whose
		// button starts bulk invite; it is set as the empty view on both the fragment and the
		// ListView.
		if (m_ShowMethod == SHOW_HOLA_CONTACTS) {
			((ViewGroup) view).removeView(view.findViewById(android.R.id.empty));
			final ScrollView emptyView = (ScrollView) inflater.inflate(R.layout.hola_users_empty_list, null, false);
			Button inviteButton = (Button) emptyView.findViewById(R.id.btn_bulk_invite);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View a_View) {
					Open.startBulkInvite(getActivity());
				}
			});
			((ViewGroup) view).addView(emptyView);
			final ListView listview = (ListView) view.findViewById(android.R.id.list);
			setEmptyView(emptyView);
			listview.setEmptyView(emptyView);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so contacts changed while paused are picked up.
		refreshLoader();
		ContactsManager.getInstance(getActivity()).addOnContactListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ContactsManager.getInstance(getActivity()).removeOnContactListener(this);
	}

	public void setSearchEnabled(boolean enabled) {
		if (isSearchEnabled != enabled) {
			isSearchEnabled = enabled;
		}
	}

	public void setShowMethod(int showMethod) {
		m_ShowMethod = showMethod;
	}

	/**
	 * Search is offered only when enabled for this instance and DeviceUtils.hasGingerbread()
	 * holds; onCreateOptionsMenu checks this before adding the search view.
	 */
	protected boolean showsSearch() {
		return isSearchEnabled && DeviceUtils.hasGingerbread();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ARG_SEARCH_ENABLED, this.isSearchEnabled);
		outState.putInt(ARG_SHOW_METHOD, m_ShowMethod);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// A re-created fragment starts with default fields, so the mode and search flag are
		// restored here; without this m_ShowMethod would be 0, which matches no mode and falls
		// through to a plain CursorLoader.
		if (savedInstanceState != null) {
			isSearchEnabled = savedInstanceState.getBoolean(ARG_SEARCH_ENABLED);
			m_ShowMethod = savedInstanceState.getInt(ARG_SHOW_METHOD);
		}
		Logger.i(TAG, "Showing search: " + showsSearch());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		// Hides the list until onLoadFinished shows it again.
		setListShown(false);
		String extra_args_value = "";
		String[] args = null;
		Bundle extras = getArguments();
		if (extras != null) {
			// A group argument narrows the query to one group through a bound parameter; for
			// example, group id 7 gives args {"7"} for the "= ?" placeholder.
			if (extras.containsKey("com.talvaren.client.group")) {
				GroupListItem group = extras.getParcelable("com.talvaren.client.group");
				extra_args_value = " AND " + CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?";
				args = new String[] { String.valueOf(group.mGroupId) };
			}
		}
		String contact_pref;
		// Visible-only adds IN_VISIBLE_GROUP > 0; otherwise the clause is > -1, which admits both
		// 0 and 1 flag values.
		if (Prefs.getShowOnlyVisibleContacts(getActivity())) {
			contact_pref = " AND (" + ContactsContract.Contacts.IN_VISIBLE_GROUP + " > 0 ) ";
		} else {
			contact_pref = " AND (" + ContactsContract.Contacts.IN_VISIBLE_GROUP + " > -1 ) ";
		}
		String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		Uri baseUri;
		// A filter appends the URI-encoded text to the filter URI; fast scroll is turned off for
		// the filtered list and back on for the full one.
		if (mCurFilter != null) {
			baseUri = Uri.withAppendedPath(ContactUtils.PHONE_CONTACTS_FILTER_URI, Uri.encode(mCurFilter));
			getListView().setFastScrollEnabled(false);
		} else {
			baseUri = ContactUtils.PHONE_CONTACTS_URI;
			getListView().setFastScrollEnabled(true);
		}

		// Excludes rows with a null or empty display name, then appends the visibility and group
		// clauses inside the outer parentheses.
		String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
				+ Contacts.DISPLAY_NAME + " != '' ) " + contact_pref
				+ extra_args_value + ")";
		// Matched first on the loader ID; an unmatched ID falls to the mode switch, and an
		// unmatched mode such as 0 falls to the plain CursorLoader at the end.
		switch (loaderID) {
		case SHOW_ALL_CONTACTS:
			return new CursorLoader(getActivity(), baseUri, ContactUtils.PHONE_CONTACTS_PROJECTION,
					select, args, sortOrder);
		case SHOW_HOLA_CONTACTS:
			return new HolaContactCursorLoader(getActivity(), baseUri, ContactUtils.PHONE_CONTACTS_PROJECTION,
					select, args, sortOrder);
		case SHOW_NON_HOLA_CONTACTS:
			return new NonHolaContactCursorLoader(getActivity(), baseUri, ContactUtils.PHONE_CONTACTS_PROJECTION,
					select, args, sortOrder);
		default:
			break;
		}
		switch (m_ShowMethod) {
		case SHOW_ALL_CONTACTS:
			return new CursorLoader(getActivity(), baseUri, ContactUtils.PHONE_CONTACTS_PROJECTION,
					select, args, sortOrder);
		case SHOW_HOLA_CONTACTS:
			return new HolaContactCursorLoader(getActivity(), baseUri, ContactUtils.PHONE_CONTACTS_PROJECTION,
					select, args, sortOrder);
		case SHOW_NON_HOLA_CONTACTS:
			return new NonHolaContactCursorLoader(getActivity(), baseUri, ContactUtils.PHONE_CONTACTS_PROJECTION,
					select, args, sortOrder);
		default:
			break;
		}
		return new CursorLoader(getActivity(), baseUri, ContactUtils.PHONE_CONTACTS_PROJECTION,
				select, args, sortOrder);
	}

	@Override
	protected void onContactNeedsRefresh() {
		refreshLoader();
	}

	/**
	 * Does nothing unless the fragment is attached; the loader is keyed by m_ShowMethod, so each
	 * mode has its own loader ID.
	 */
	private void refreshLoader() {
		if (!isAdded())
			return;
		Utils.startLoader(getLoaderManager(), m_ShowMethod, null, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
		// Swaps in the new cursor and shows the list, with animation only when resumed.
		getAdapter().swapCursor(returnCursor);
		getAdapter().notifyDataSetChanged();
		if (this.isResumed())
			setListShown(true);
		else
			setListShownNoAnimation(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is releasing.
		getAdapter().swapCursor(null);
	}

	@Override
	public boolean onClose() {
		// Clearing the query text fires onQueryTextChange with empty text, which resets mCurFilter
		// to null and reloads the full list.
		if (!TextUtils.isEmpty(mSearchView.getQuery())) {
			mSearchView.setQuery(null, true);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only drops keyboard focus; filtering already happens as the text changes.
		if (mSearchView != null) {
			mSearchView.clearFocus();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text maps to null, so "no filter" has a single representation.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		// Don't do anything if the filter hasn't actually changed.
		if (mCurFilter == null && newFilter == null)
			return true;

		// Reloads when the filter goes from none to text, changes text, or goes from text to none;
		// for example, "an" then "" gives newFilter null, equals fails, and the full list reloads.
		if (mCurFilter == null || !mCurFilter.equals(newFilter)) {
			// The stored filter is the text as typed; onCreateLoader URI-encodes it.
			mCurFilter = newFilter;
			refreshLoader();
			fixEmptyText(newText);
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The search view is built in code and attached as the item's collapsible action view,
		// with this fragment as its query and close listener.
		if (showsSearch()) {
			inflater.inflate(R.menu.menu_select_contacts, menu);
			MenuItem searchMenuItem = menu.findItem(R.id.action_search);
			if (searchMenuItem != null) {
				searchMenuItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
				mSearchView = new MySearchView(getActivity());
				mSearchView.setOnQueryTextListener(this);
				mSearchView.setOnCloseListener(this);
				mSearchView.setIconifiedByDefault(true);
				searchMenuItem.setActionView(mSearchView);
				searchMenuItem.setVisible(true);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Save is visible only when at least one contact is selected; in bulk-invite mode
		// onContactSelected invalidates the menu so this is re-evaluated after each accepted tap.
		MenuItem saveMenuItem = menu.findItem(R.id.action_save);
		if (saveMenuItem != null) {
			ContactListAdapter adapter = getAdapter();
			int checked = adapter.getSelectedContactsMap().size();
			saveMenuItem.setVisible(checked > 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// In bulk-invite mode the selection goes to an invitation dialog; otherwise the
		// selected-contacts map is put on the hosting activity's own intent, returned as
		// RESULT_OK, and the activity finishes.
		case R.id.action_save:
			if (m_ShowMethod == SHOW_NON_HOLA_CONTACTS) {
				commitSelectionForBulkInvite();
			} else {
				Intent intent = getSherlockActivity().getIntent();
				intent.putExtra("com.talvaren.client.contacts_map", getAdapter().getSelectedContactsMap());
				getSherlockActivity().setResult(Activity.RESULT_OK, intent);
				getSherlockActivity().finish();
			}
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onContactSelected(ContactListItem a_Item, int a_Position) {
		// The cap applies only in bulk-invite mode: a contact already in the map always passes,
		// and a new one passes only below the limit; with 10 selected, an eleventh new contact
		// shows a toast instead.
		if (m_ShowMethod != SHOW_NON_HOLA_CONTACTS) {
			super.onContactSelected(a_Item, a_Position);
		} else {
			ContactListAdapter adapter = getAdapter();
			int checked = adapter.getSelectedContactsMap().size();
			if (adapter.getSelectedContactsMap().containsKey(a_Item.keyNumber) || checked < MAX_ALLOWED_CONTACTS) {
				getActivity().supportInvalidateOptionsMenu();
				super.onContactSelected(a_Item, a_Position);
			} else {
				String toastText = getActivity().getString(R.string.bulk_invite_limit_reached, MAX_ALLOWED_CONTACTS);
				Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void changeSubtitle() {
		if (m_ShowMethod != SHOW_NON_HOLA_CONTACTS) {
			super.changeSubtitle();
		} else {
			// The subtitle shows the count against the limit, for example formatted with 3 and 10
			// for three selected; a missing adapter counts as 0.
			int checked;
			if (getAdapter() == null) {
				checked = 0;
			} else {
				checked = getAdapter().getSelectedContactsMap().size();
			}
			String text = getSherlockActivity().getString(R.string.bulk_invite_header_subtitle, checked, MAX_ALLOWED_CONTACTS);
			getSherlockActivity().getSupportActionBar().setSubtitle(text);
		}
	}

	private void commitSelectionForBulkInvite() {
		// Requires the fragment to be attached and the device to be online; when offline it shows
		// the network prompt and stops, and an empty selection also stops before any dialog.
		if (!isAdded()) {
			return;
		}

		final Context context = getActivity().getApplicationContext();
		if (!Utils.isOnline(context)) {
			HolaUtils.dialogNetworkprompt(getActivity()).show();
			return;
		}

		InvitationDialog dialog = (InvitationDialog) getActivity().getSupportFragmentManager()
				.findFragmentByTag(FM_TAG_INVITE);
		List<PhoneContact> contacts = getAdapter().getSelectedContactsMap().getPhoneContacts();
		if (contacts == null || contacts.isEmpty()) {
			return;
		}
		// Dismisses any existing dialog under the same tag so only one invitation dialog is shown.
		if (dialog != null && dialog.isAdded()) {
			dialog.dismiss();
		}
		dialog = InvitationDialog.newInstance(contacts);
		dialog.setOnDialogCnangedListener(new InvitationDialog.OnDialogCnangedListener() {

			// When the dialog closes, the app returns to MainActivity with CLEAR_TOP, using the
			// application context captured before the dialog opened.
			@Override
			public void onClose() {
				Intent intent = new Intent(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ContactListFragment.this.startActivity(intent);

			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), FM_TAG_INVITE);
	}

	@Override
	public void onContactCacheUpdated() {
		// The refresh is posted to the UI thread so the loader restarts there, whichever thread
		// delivers the cache update, and only once an adapter exists.
		if (isAdded()) {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getAdapter() != null) {
						refreshLoader();
					}
				}
			});
		}
	}
}
