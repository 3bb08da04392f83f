/*
 * Shows phone-contact suggestions for a text field in a conversation screen. Typed text goes
 * through runQueryOnBackgroundThread, which either delegates to a set FilterQueryProvider or
 * queries the phone-contacts filter URI. The returned cursor rows are inflated by newView and
 * filled by bindView. Rows of the same group share one avatar and name, and only the last row of a
 * group shows a divider. Checkbox selection is switched off in the constructor, and a chosen row
 * reaches the registered listener as a PhoneContact through onAdd.
 */
package com.talvaren.client.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.contacts.ContactListItem;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.widget.HOLAAvatar;

import java.util.Locale;

public class AutoCompleteAdapter extends ContactListAdapter implements
		Filterable {

	static final String TAG = AutoCompleteAdapter.class.getSimpleName();

	/**
	 * Own inflater built from the activity in the constructor; newView inflates rows with this
	 * one.
	 */
	private final LayoutInflater mInflater;

	View.OnTouchListener mTouchListener;

	private Resources res;

	private ContentResolver mContentResolver;

	private OnAutoCompletedItemClickListener mListener;

	/**
	 * Lowercased copy of the last non-empty text queried without a FilterQueryProvider; stays
	 * empty until such a query runs.
	 */
	String adapterSearchQuery = "";

	public AutoCompleteAdapter(ConversationActivity context) {
		// Starts with no cursor, so rows appear only once a query result is swapped in.
		super(context, null, true);

		mContext = context;

		mInflater = LayoutInflater.from(mContext);
		res = context.getResources();

		// Turns off checkbox selection and drops any selected-recipient list, so toggleCheckState
		// only logs.
		setSelectionAvailable(false);

		mContentResolver = context.getContentResolver();
	}

	@Override
	protected boolean getSupportAlphabetSections() {
		return false;
	}

	/**
	 * Only rows inflated after this call get the listener, since newView attaches it once per row.
	 */
	public void setOnTouchListener(View.OnTouchListener l) {
		mTouchListener = l;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = mInflater.inflate(R.layout.row_contact, parent,
				false);

		ViewHolder vh = new ViewHolder();

		convertView.setOnTouchListener(mTouchListener);

		vh.divider = convertView.findViewById(R.id.contact_divider);

		vh.displayName = (TextView) convertView
				.findViewById(R.id.contact_tv_name);

		vh.avatar = (HOLAAvatar) convertView
				.findViewById(R.id.contact_iv_photo);

		vh.phone = (TextView) convertView.findViewById(R.id.contact_tv_phone);

		vh.phonetype = (TextView) convertView
				.findViewById(R.id.contact_tv_phonetype);

		vh.checkstate = (CheckedTextView) convertView
				.findViewById(R.id.contact_ctv_check);

		vh.invite = (ImageView) convertView.findViewById(R.id.contact_iv_invite);

		convertView.setTag(vh);

		return convertView;
	}

	@Override
	public void bindView(View v, final Context context, final Cursor cursor) {
		final ContactListItem item = ContactListItem.from(res, cursor);

		item.isFreeEnabled = holaContacts.contains(item.mContactID);

		ViewHolder vh = (ViewHolder) v.getTag();

		// Checkbox and invite button are hidden on every bind, whatever the inflated layout shows.
		vh.checkstate.setVisibility(View.GONE);
		vh.invite.setVisibility(View.GONE);

		vh.displayName.setText(item.mDisplayName);

		// Registered numbers get the app icon added to the phone text; others show plain text.
		if (RegisteredNumbersCache.getInstance().isRegistered(item.mPhone)) {
			HolaUtils.addHolaIcon(mContext, vh.phone, item.mPhone);
		}
		else {
			vh.phone.setText(item.mPhone);
		}

		vh.phonetype.setText(item.mPhoneType);

		int cp = cursor.getPosition();

		// Group ids come from myHeaderMap by cursor position. Without a map, or past its end, gid
		// is the position itself and both neighbours stay -1, so the row counts as first and last
		// of its own group.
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

		// Example: a map of 0,0,1 makes row 0 a header (its before is -1) but not last, row 1 last
		// but not header, and row 2 both.
		boolean isheader = gid != gidbefore; // first of category
		boolean islast = gid != gidafter; // last of category

		if (isheader) {
			// setup avatar
			vh.avatar.setVisibility(View.VISIBLE);
			vh.displayName.setVisibility(View.VISIBLE);

			vh.avatar.setRegistered(item.isFreeEnabled);

		} else {
			// INVISIBLE keeps the avatar's space in the row, while GONE removes the name entirely.
			vh.avatar.setVisibility(View.INVISIBLE);
			vh.displayName.setVisibility(View.GONE);
		}
		if (islast) {
			vh.divider.setVisibility(View.VISIBLE);
		}
		else {
			vh.divider.setVisibility(View.GONE);
		}

		if (mImageLoader != null) {
			mImageLoader.loadImage(item.mContactID, vh.avatar);
		}

	}

	/** {@inheritDoc} */
	@Override
	public CharSequence convertToString(Cursor cursor) {
		final ContactListItem item = ContactListItem.from(res, cursor);
		// Text the field receives for a picked suggestion, taken from the PhoneContact built from
		// the current row.
		return item.toPhoneContact().toString();
	}

	public void performFilter(String text) {
		// Runs the query on the caller's thread. When no FilterQueryProvider is set, the cursor
		// opened here is closed unused, leaving the updated adapterSearchQuery as the lasting
		// effect.
		Cursor cursor = runQueryOnBackgroundThread(text);
		if (cursor != null && getFilterQueryProvider() == null) {
			cursor.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;

		// With a provider set, the provider alone decides the result; a null or empty constraint
		// without one returns null.
		FilterQueryProvider filter = getFilterQueryProvider();
		if (filter != null) {
			cursor = filter.runQuery(constraint);
		} else if (constraint != null && constraint.length() > 0) {
			// The text is URL-encoded into the filter path as typed. For example, O'Neil stays
			// O'Neil, and adapterSearchQuery holds o'neil.
			String txt = constraint.toString();
			Uri phoneUri = Uri.withAppendedPath(
					ContactUtils.PHONE_CONTACTS_FILTER_URI, Uri.encode(txt));
			adapterSearchQuery = txt.toLowerCase(Locale.getDefault());
			cursor = mContentResolver.query(phoneUri,
					ContactUtils.PHONE_CONTACTS_PROJECTION, null, null, null);
		}
		return cursor;
	}


	public void setAutoCompletedItemClickListener(
			OnAutoCompletedItemClickListener eventListener) {
		mListener = eventListener;
	}

	public void onAdd(int position) {
		if (mListener != null) {
			Cursor cursor = getCursor();
			// Converts the list position to a cursor row and moves the adapter's own cursor there,
			// so its position changes as a side effect.
			int curPos = getCursorPositionForPosition(position);
			cursor.moveToPosition(curPos);
			final ContactListItem item = ContactListItem.from(res, cursor);
			mListener.onItemAddClick(item.toPhoneContact());
		}
	}

	/**
	 * Of these callbacks, only onItemAddClick is called from this class.
	 */
	public interface OnAutoCompletedItemClickListener {
		public void onItemAddClick(PhoneContact contact);
		public void onDeleteItemClick(PhoneContact phoneNum);
		public void onTextItemClick(PhoneContact phoneNum);
	}
	public OnAutoCompletedItemClickListener getListener() {

		return mListener;
	}

	public Resources getResourses() {
		return res;
	}

	public Context getContext() {
		return mContext;
	}
}
