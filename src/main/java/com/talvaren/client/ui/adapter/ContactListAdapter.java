/*
 * Binds contact cursor rows into list rows with avatar, name, phone, phone type, invite button and
 * an optional checkbox, grouping consecutive rows by ids from myHeaderMap. Selection mode is
 * switched by setSelectionAvailable, which creates or drops the RecipientList that
 * toggleCheckState fills and bindView reads. It should be set before rows are inflated, because
 * newView fixes checkbox visibility at that point. Avatar and invite taps are forwarded to a
 * ContactListAdapterListener, and avatars load through an optional ImageLoader.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.contacts.ContactListItem;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.RecipientList;
import com.talvaren.client.widget.HOLAAvatar;

/**
 * Normal list view adapter with optional section headers
 */
public class ContactListAdapter extends
		AlphabetSectionBaseAdapter {
	private static final String TAG = ContactListAdapter.class.getSimpleName();

	/**
	 * Off by default, so selectedPhones stays null until setSelectionAvailable(true) or a direct
	 * set.
	 */
	private boolean isSelectionEnabled = false;
	/**
	 * Keyed by each item's keyNumber; read by bindView only while selection is enabled.
	 */
	private RecipientList selectedPhones;

	protected ImageLoader mImageLoader;

	public ContactListAdapter(Context context, Cursor cursor, boolean useHeadMaps) {
		// Passes the contacts display-name column to the base class with the header-map flag; no
		// image loader is set by this constructor.
		super(context, cursor, Contacts.DISPLAY_NAME, useHeadMaps);
	}

	public ContactListAdapter(Context context, Cursor cursor, boolean useHeadMaps, ImageLoader loader) {
		super(context, cursor, Contacts.DISPLAY_NAME, useHeadMaps);
		mImageLoader = loader;
	}
	@Override
	protected boolean getSupportAlphabetSections() {
		return true;
	}

	private ContactListAdapterListener mListener;

	public void setContactListAdapterListener(ContactListAdapterListener eventListener) {
		mListener = eventListener;
	}

	@Override
	public View newView(Context context, Cursor cursor,
			ViewGroup parent) {

		View convertView = mInflater.inflate(R.layout.row_contact, parent,
				false);

		ViewHolder vh = new ViewHolder();

		vh.divider = convertView.findViewById(R.id.contact_divider);

		vh.displayName = (TextView) convertView.findViewById(R.id.contact_tv_name);

		vh.avatar = (HOLAAvatar) convertView.findViewById(R.id.contact_iv_photo);

		vh.phone = (TextView) convertView.findViewById(R.id.contact_tv_phone);

		vh.phonetype = (TextView) convertView.findViewById(R.id.contact_tv_phonetype);

		vh.checkstate = (CheckedTextView) convertView.findViewById(R.id.contact_ctv_check);

		vh.invite = (ImageView) convertView.findViewById(R.id.contact_iv_invite);

		// Checkbox visibility is fixed at inflation from the mode current at that moment.
		if (!isSelectionEnabled) {
			vh.checkstate.setVisibility(View.GONE);
		}
		else {
			vh.checkstate.setVisibility(View.VISIBLE);
		}

		convertView.setTag(vh);

		return convertView;
	}

	@Override
	public void bindView(final View v, Context context,
			Cursor cursor) {
		final ContactListItem item = ContactListItem.from(res, cursor);
		item.isFreeEnabled = holaContacts.contains(item.mContactID);

		ViewHolder vh = (ViewHolder) v.getTag();

		vh.displayName.setText(item.mDisplayName);

		if (RegisteredNumbersCache.getInstance().isRegistered(item.mPhone)) {
			HolaUtils.addHolaIcon(mContext, vh.phone, item.mPhone);
		}
		else {
			vh.phone.setText(item.mPhone);
		}

		// Invite shows only for a contact not marked free-enabled whose number passes
		// isValidNumber; otherwise it stays hidden but keeps its space.
		if (item.isFreeEnabled) {
			vh.invite.setVisibility(View.INVISIBLE);
		} else if (HolaUtils.isValidNumber(item.mPhone)) {
			vh.invite.setVisibility(View.VISIBLE);
		} else {
			vh.invite.setVisibility(View.INVISIBLE);
		}

		vh.phonetype.setText(item.mPhoneType);

		// A row heads its group when its id differs from the row before and closes it when it
		// differs from the row after; with no map every row does both.
		int cp = cursor.getPosition();

		long gid = cp;
		long gidbefore = -1;
		long gidafter = -1;
		if (myHeaderMap != null) {
			int size = myHeaderMap.size();
			if (size > cp) {
				gid = myHeaderMap.get(cp);
				if (cp - 1 > -1) {
					gidbefore = myHeaderMap.get(cp - 1);
				}
				if (cp + 1 < size) {
					gidafter = myHeaderMap.get(cp + 1);
				}
			}
		}

		boolean isheader = gid != gidbefore; // first of category
		boolean islast = gid != gidafter; // last of category

		if (isheader) {
			// setup avatar
			vh.avatar.setVisibility(View.VISIBLE);
			vh.displayName.setVisibility(View.VISIBLE);
			if (!isSelectionEnabled) {
				// Avatar taps reach the listener only on header rows outside selection mode,
				// carrying the item captured at this bind.
				vh.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onAvatarClicked(v, item);
						}
					}
				});
			}
			vh.avatar.setRegistered(item.isFreeEnabled);
		} else {
			vh.avatar.setVisibility(View.INVISIBLE);
			vh.displayName.setVisibility(View.GONE);
		}

		// A fresh listener is set on every bind so a recycled row reports its current item.
		vh.invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onInviteClicked(item);
				}
			}
		});

		if (islast) {
			vh.divider.setVisibility(View.VISIBLE);
		} else {
			vh.divider.setVisibility(View.GONE);
		}

		// In selection mode the checkbox mirrors whether keyNumber is selected, and the invite
		// button is removed, overriding the choice above.
		if (isSelectionEnabled) {
			vh.checkstate.setChecked(selectedPhones.containsKey(item.keyNumber));
			vh.invite.setVisibility(View.GONE);
		}

		if (mImageLoader != null) {
			mImageLoader.loadImage(item.mContactID, vh.avatar);
		}
	}


	/**
	 * Holds a row's child views, stored as the row tag in newView so bindView skips the lookups.
	 */
	static class ViewHolder {
		public HOLAAvatar avatar;
		public TextView displayName;
		View divider;
		TextView phone;
		TextView phonetype;
		CheckedTextView checkstate;
		ImageView invite;
	}




	/**
	 * Turning selection on keeps an existing list; turning it off clears and drops it, so a later
	 * re-enable starts empty.
	 */
	public void setSelectionAvailable(boolean isAvailable) {
		this.isSelectionEnabled = isAvailable;
		if (isSelectionEnabled) {
			if (this.selectedPhones == null) {
				this.selectedPhones = new RecipientList();
			}
		}
		else {
			if (this.selectedPhones != null) {
				this.selectedPhones.clear();
				this.selectedPhones = null;
			}
		}
	}

	public void toggleCheckState(int position) {
		if (isSelectionEnabled) {
			Cursor cursor = getCursor();
			int curPos = getCursorPositionForPosition(position);
			// -1 means the position maps to no cursor row, so nothing is toggled, though the list
			// still refreshes.
			if (curPos != -1) {
				cursor.moveToPosition(curPos);
				final ContactListItem item = ContactListItem.from(res, cursor);
				// Matching is by keyNumber: an item already present is removed, otherwise its
				// PhoneContact is added.
				if (selectedPhones.containsKey(item.keyNumber)) {
					selectedPhones.remove(item.keyNumber);
				}
				else {
					selectedPhones.add(item.toPhoneContact());
				}
			}
			// Rebinding redraws each checkbox from selectedPhones.
			notifyDataSetChanged();
		}
		else {
			// Outside selection mode the call only logs an error.
			Log.e(TAG, "You cannot check and uncheck things checkboxes are invisible!");
		}
	}

	public RecipientList getSelectedContactsMap() {
		return this.selectedPhones;
	}

	/**
	 * Replaces the list as given without turning selection on; bindView reads it only when
	 * selection is enabled.
	 */
	public void setSelectedContactsMap(RecipientList preSelectedContacts) {
		this.selectedPhones = preSelectedContacts;
	}

	public void setImageLoader(ImageLoader loader) {
		mImageLoader = loader;
	}
	public interface ContactListAdapterListener {
		public void onAvatarClicked(View v, ContactListItem item);
		public void onInviteClicked(ContactListItem item);
	}

}
