/*
 * Base class for contact-list screens that share a cursor-backed ContactListAdapter and an
 * ImageLoader that fetches each contact's thumbnail by contact id. The screen works in one of two
 * modes, chosen by the EXTRA_SELECT_CONTACTS_ENABLED argument. In selection mode a tap toggles a
 * row and the action-bar subtitle shows the selected count. Otherwise a tap on a row or on its
 * avatar stores the item in clickedItem and opens a context menu, and onContextItemSelected runs
 * the chosen action on that stored item. Between onStart and onStop the fragment listens to
 * RegisteredNumbersCache and redraws the rows on changes. Subclasses reload the data in
 * onContactNeedsRefresh.
 */
package com.talvaren.client.ui.fragment.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.contacts.ContactListItem;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.ui.adapter.ContactListAdapter;
import com.talvaren.client.ui.dialog.InvitationDialog;
import com.talvaren.client.ui.fragment.HolaListFragment;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.RecipientList;
import com.talvaren.client.util.Utils;

public abstract class AbstractContactListFragment extends HolaListFragment
		implements ContactListAdapter.ContactListAdapterListener,
		RegisteredNumbersCache.OnRegisteredNumbersListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String FM_TAG_INVITE = "talvaren:invDialogbase";

	private static final boolean LOCAL_DEBUG = false;
	private static final String TAG = AbstractContactListFragment.class
			.getSimpleName();
	/**
	 * String resource ids serve as both menu item ids and titles, so menu.add uses one value for
	 * each and the switch in onContextItemSelected matches them directly.
	 */
	static final int ID_VIEW_CONTACT = R.string.view_contact,
			ID_DELETE_CONTACT = R.string.delete_contact,
			ID_DIAL = R.string.call,
			ID_DELETE_NUMBER = R.string.delete_number,
			ID_SEND_SMS = R.string.send_sms,
			ID_SEND_CONTACT = R.string.send_contact_via_sms,
			ID_INVITE = R.string.invite_to_hola;

	private static final int GROUP_ID = 78956;
	private static final int DEFAULT_ID = 55;

	private ContactListAdapter mAdapter;
	private ImageLoader mImageLoader;
	protected ContactListItem clickedItem;
	private View mEmptyView, mLoadingView;

	public static final String EXTRA_GROUP_ITEM = "com.talvaren.client.group";
	public static final String EXTRA_INT_CONTACTS_NUM = "com.talvaren.client.contacts_number";

	public static final String EXTRA_PARCEL_CONTACTS = "com.talvaren.client.contacts";

	public static final String EXTRA_SELECT_CONTACTS_ENABLED = "com.talvaren.client.is_contacts_select";

	/**
	 * Holds the preference value read last, so onResume can trigger a refresh only when it has
	 * changed.
	 */
	private boolean allowInvisible = false;

	/**
	 * @return the mAdapter
	 */
	protected ContactListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Returns the show-only-visible-contacts preference unchanged; onCreate and onResume compare
	 * this value to decide on a reload.
	 */
	protected boolean getLoadInvisibleGroups() {
		return Prefs.getShowOnlyVisibleContacts(getActivity());

	}

	/**
	 * With no adapter the count is 0. Otherwise it is the size of the selected map; for example 3
	 * selected entries pick the plural form for 3 and pass 3 as the format argument.
	 */
	public void changeSubtitle() {
		int count;
		if (mAdapter == null)
			count = 0;
		else
			count = mAdapter.getSelectedContactsMap().size();

		String peopleFound = getSherlockActivity().getResources()
				.getQuantityString(R.plurals.number_of_selected_phones, count,
						count);
		getSherlockActivity().getSupportActionBar().setSubtitle(peopleFound);
	}

	public void onResume() {
		super.onResume();
		if (allowContactSelection()) {
			changeSubtitle();
		}

		// handle invisible groups
		boolean newValue = getLoadInvisibleGroups();
		if (newValue != allowInvisible) {
			allowInvisible = newValue;
			// For example, if the preference went from false to true while another screen was
			// open, the stored value becomes true and subclasses reload once.
			onContactNeedsRefresh();
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		allowInvisible = getLoadInvisibleGroups();

		mImageLoader = new ImageLoader(getActivity(), getActivity()
				.getResources().getDimensionPixelSize(R.dimen.ic_contact_size)) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// The loader's data object must be a Long contact id, or the cast fails.
				return loadContactPhotoThumbnail((Long) data, getImageSize());
			}

			private Bitmap loadContactPhotoThumbnail(Long data, int imageSize) {
				// Returns null rather than querying once the fragment is detached, because
				// getActivity() would give no ContentResolver.
				return isAdded() ? ContactUtils.getContactThumbnail(data,
						getActivity().getContentResolver(), imageSize,
						imageSize) : null;

			}
		};
		mImageLoader.setLoadingImage(R.drawable.ic_contact);
		mImageLoader.addImageCache(getActivity().getSupportFragmentManager(),
				0.1f);

		// The adapter starts with no cursor; the row data arrives later through a cursor swapped
		// into it.
		mAdapter = new ContactListAdapter(getActivity(), null, true,
				mImageLoader);

		mAdapter.setContactListAdapterListener(this);
		// Selection mode is fixed here from the arguments; allowContactSelection is checked again
		// on each click and resume.
		mAdapter.setSelectionAvailable(allowContactSelection());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_custom_list, container,
				false);

		// setListShown dereferences both views, so the inflated layout must contain
		// android.R.id.empty and R.id.progress_loading.
		mEmptyView = view.findViewById(android.R.id.empty);
		mLoadingView = view.findViewById(R.id.progress_loading);
		return view;

	}

	public void setEmptyText(CharSequence text) {
		// Text is set only when the empty view is a TextView; a view given through setEmptyView of
		// another type silently keeps its content.
		if (mEmptyView instanceof TextView)
			((TextView) mEmptyView).setText(text);
	}

	public void setEmptyView(View view) {
		mEmptyView = view;
	}

	/**
	 * Uses this fragment's own loading and empty views. The empty view appears only once loading
	 * ends and the adapter has no rows. onCreateView must have run first, so that mLoadingView
	 * and mEmptyView are set.
	 */
	@Override
	public void setListShown(boolean shown) {

		if (shown) {
			mLoadingView.setVisibility(View.GONE);
			mEmptyView.setVisibility(getListAdapter().isEmpty() ? View.VISIBLE
					: View.GONE);
		} else {
			mLoadingView.setVisibility(View.VISIBLE);

			mEmptyView.setVisibility(View.GONE);
		}

	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown);
	}

	@Override
	public void onStart() {

		super.onStart();
		RegisteredNumbersCache.getInstance().addOnRegisteredChangedListener(
				this);
	}

	public void onStop() {
		super.onStop();
		RegisteredNumbersCache.getInstance().removeOnRegisteredChangedListener(
				this);
	}

	protected boolean allowContactSelection() {
		Bundle args = getArguments();

		// False when there are no arguments or the key is absent; otherwise the stored boolean is
		// used.
		return args != null
				&& args.containsKey(EXTRA_SELECT_CONTACTS_ENABLED) ? args
				.getBoolean(EXTRA_SELECT_CONTACTS_ENABLED, false) : false;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps the empty view blank until a subclass sets real text, for example through
		// fixEmptyText.
		setEmptyText("");
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args != null && args.containsKey(EXTRA_PARCEL_CONTACTS))
			mAdapter.setSelectedContactsMap((RecipientList) args
					.getParcelable(EXTRA_PARCEL_CONTACTS));

		getListView().setFastScrollEnabled(true);
		getListView().setDrawingCacheEnabled(true);
		int color = getResources().getColor(R.color.fragment_background_color);
		getListView().setDrawingCacheBackgroundColor(color);
		getListView().setCacheColorHint(color);
		getListView().setBackgroundColor(color);
		getListView().setScrollBarStyle(
				ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		getListView().setDivider(null);
		// converts 10sp to pixels.
		float sizeInSp = 10;
		// Converts with the screen's scaled density; for example, at a scaledDensity of 2.0, 10sp
		// gives 20 pixels of side padding.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, sizeInSp, getResources()
						.getDisplayMetrics());
		getListView().setPadding(padding, 0, padding, 0);

		setListAdapter(mAdapter);
		// Shows the loading spinner until a subclass calls setListShown(true) once data is in.
		setListShown(false);

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// Pause thumbnails loader while the list is flinging.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Thumbnail decoding waits during a fling and resumes for any other scroll
					// state, including idle.
					mImageLoader.setPauseWork(true);
				} else {
					mImageLoader.setPauseWork(false);
				}

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		getListView().setFastScrollEnabled(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Cursor cursor = mAdapter.getCursor();
		int curPos = mAdapter.getCursorPositionForPosition(position);

		// A position the adapter cannot map to a cursor row gives -1, and such a click does
		// nothing.
		if (curPos != -1) {

			cursor.moveToPosition(curPos);

			ContactListItem item = ContactListItem.from(getResources(), cursor);

			if (allowContactSelection()) {
				onContactSelected(item, position);
			} else {
				// Marks whether the contact is in the adapter's holaContacts set;
				// initMenuForNumber hides the invite entry for such contacts.
				item.isFreeEnabled = mAdapter.holaContacts
						.contains(item.mContactID);
				clickedItem = item;
				// The list is registered only around showContextMenu, so the number menu opens
				// from this tap and is not left attached for long presses.
				registerForContextMenu(l);
				l.showContextMenu();
				unregisterForContextMenu(l);
			}

		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The view id picks the menu: the list gives the number menu and the avatar gives the
		// contact menu. Any other id adds no items.
		switch (v.getId()) {
		case android.R.id.list:
			initMenuForNumber(menu, clickedItem);
			break;
		case R.id.contact_iv_photo:
			initMenuForPhoto(menu, clickedItem);
			break;
		}
	}

	private void initMenuForNumber(ContextMenu menu, ContactListItem item) {
		menu.setHeaderTitle(item.mPhone);
		menu.add(GROUP_ID, ID_SEND_SMS, 0, ID_SEND_SMS);
		menu.add(GROUP_ID, ID_DIAL, 0, ID_DIAL);

		// Invite appears only for a number HolaUtils accepts as valid, and only if the contact is
		// not already in holaContacts.
		if (HolaUtils.isValidNumber(item.mPhone) && item.isFreeEnabled == false)
			menu.add(DEFAULT_ID, ID_INVITE, 0, ID_INVITE);

		menu.add(GROUP_ID, ID_DELETE_NUMBER, 0, ID_DELETE_NUMBER);
	}

	private void initMenuForPhoto(ContextMenu menu, ContactListItem item) {
		menu.setHeaderTitle(item.mDisplayName);
		menu.add(GROUP_ID, ID_VIEW_CONTACT, 0, ID_VIEW_CONTACT);
		menu.add(GROUP_ID, ID_SEND_CONTACT, 0, ID_SEND_CONTACT);
		menu.add(GROUP_ID, ID_DELETE_CONTACT, 0, ID_DELETE_CONTACT);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AlertDialog dialog;
		// Every case acts on clickedItem, the item stored by the tap or avatar click that opened
		// this menu.
		switch (item.getItemId()) {
		case ID_VIEW_CONTACT:
			Open.nativeViewContact(getHolaActivity(), clickedItem.mContactID);
			break;
		case ID_DIAL:
			Open.nativeDial(getSherlockActivity(), clickedItem.mPhone);
			break;
		case ID_SEND_SMS:
			HolaTrack.trackUiEvent(getSherlockActivity()
					.getApplicationContext(), "send sms");
			Open.startConversation(this.getActivity(),
					clickedItem.toPhoneContact());
			break;
		case ID_SEND_CONTACT:
			PhoneContact contact = new PhoneContact(clickedItem.mDisplayName,
					clickedItem.mContactID, clickedItem.mPhoneID,
					clickedItem.mPhone);
			String body = ContactUtils.getContactsContactCard(contact,
					getSherlockActivity());
			Open.composeBody(getActivity(), body, Open.ComposeType.SEND_CONTACT);
			break;
		case ID_DELETE_CONTACT:
			dialog = new AlertDialog.Builder(getSherlockActivity())
					.setTitle(clickedItem.mDisplayName)
					.setMessage(R.string.delete_contact_confirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (ContactUtils
											.deleteContact(
													getSherlockActivity(),
													clickedItem.mContactID)) {
										Toast.makeText(
												getSherlockActivity(),
												R.string.delete_contact_success,
												Toast.LENGTH_LONG).show();
										// The list is reloaded only after a successful delete; a
										// failure just shows a toast.
										onContactNeedsRefresh();
									} else {
										Toast.makeText(getSherlockActivity(),
												R.string.delete_failed,
												Toast.LENGTH_LONG).show();
									}
								}
							}).setNegativeButton(R.string.no, null).create();
			dialog.show();
			break;
		case ID_DELETE_NUMBER:
			dialog = new AlertDialog.Builder(getSherlockActivity())
					.setTitle(clickedItem.mPhone)
					.setMessage(R.string.delete_phone_confirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (ContactUtils
											.deleteContactPhone(
													getSherlockActivity(),
													clickedItem.mContactID,
													clickedItem.mPhoneID)) {
										Toast.makeText(
												getSherlockActivity(),
												R.string.delete_phone_success,
												Toast.LENGTH_LONG).show();
										onContactNeedsRefresh();
									} else {
										Toast.makeText(getSherlockActivity(),
												R.string.delete_failed,
												Toast.LENGTH_LONG).show();
									}
								}
							}).setNegativeButton(R.string.no, null).create();
			dialog.show();
			break;
		case ID_INVITE:
			if (clickedItem == null) {
				break;
			}

			// Without a connection a network prompt is shown in place of the invitation dialog.
			if (!Utils.isOnline(getHolaActivity())) {
				HolaUtils.dialogNetworkprompt(getHolaActivity()).show();
				break;
			}

			InvitationDialog invDialog = (InvitationDialog) getFragmentManager()
					.findFragmentByTag(FM_TAG_INVITE);

			// A dialog already under FM_TAG_INVITE is reused and dismissed first if it is added. A
			// new one built for clickedItem is created only when none exists under the tag.
			if (invDialog == null)
				invDialog = InvitationDialog.newInstance(clickedItem
						.toPhoneContact());
			else if (invDialog.isAdded())
				invDialog.dismiss();

			invDialog.show(getFragmentManager(), FM_TAG_INVITE);
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * For an empty or null query the plain no-contacts text is used; for a query such as "ann" the
	 * search template is formatted with "ann".
	 */
	protected void fixEmptyText(String query) {
		String emptyText = null;

		if (TextUtils.isEmpty(query))
			emptyText = getString(R.string.no_contacts);
		else
			emptyText = String.format(
					getString(R.string.search_contacts_empty_text), query);

		setEmptyText(emptyText);
	}

	@Override
	public void onAvatarClicked(View view, ContactListItem item) {
		// Stores the item before the menu opens, because onContextItemSelected reads clickedItem
		// and not the menu.
		this.clickedItem = item;
		registerForContextMenu(view);
		view.showContextMenu();
		unregisterForContextMenu(view);

	}

	@Override
	public void onInviteClicked(ContactListItem item) {
		if (!Utils.isOnline(getActivity())) {
			HolaUtils.dialogNetworkprompt(getActivity()).show();
			return;
		}

		InvitationDialog inviteDialog = (InvitationDialog) getFragmentManager()
				.findFragmentByTag(FM_TAG_INVITE);

		// Uses the same lookup as the ID_INVITE case: the tag is shared, so at most one invitation
		// dialog is found and shown again.
		if (inviteDialog == null)
			inviteDialog = InvitationDialog.newInstance(item.toPhoneContact());
		else if (inviteDialog.isAdded())
			inviteDialog.dismiss();

		inviteDialog.show(getFragmentManager(), FM_TAG_INVITE);

	}

	@Override
	public void onRegisteredNumbersModified() {
		if (isAdded())
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getAdapter() != null)
						getAdapter().notifyDataSetChanged();
				}
			});

	}

	protected void onContactSelected(ContactListItem a_Item, int a_Position) {
		// Toggles by list position, not cursor position, and then updates the count in the
		// subtitle.
		getAdapter().toggleCheckState(a_Position);
		changeSubtitle();
	}

	/**
	 * Called after a contact or number is deleted and when the stored preference changes;
	 * subclasses must reload the list's data.
	 */
	protected abstract void onContactNeedsRefresh();

}
