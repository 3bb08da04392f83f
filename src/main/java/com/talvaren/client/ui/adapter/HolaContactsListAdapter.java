/*
 * Backs a contact list with its own copy of PhoneContact objects, which setContacts replaces as a
 * whole. Rows are drawn through a ViewHolder stored in each row's tag.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.widget.HOLAAvatar;

import java.util.ArrayList;

public class HolaContactsListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * setContacts copies into this list, so later changes to the caller's list do not reach the
	 * adapter until setContacts is called again.
	 */
	ArrayList<PhoneContact> myList = new ArrayList<PhoneContact>();

	public HolaContactsListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return myList.size();
	}

	@Override
	public PhoneContact getItem(int position) {
		return myList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they do not follow a contact across setContacts calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Child views are looked up once per inflated row and cached in the tag, and recycled rows
		// reuse them.
		if (convertView == null) {
			convertView = this.inflater
					.inflate(R.layout.row_contact, parent, false);
			vh = new ViewHolder();
			vh.divider = convertView
					.findViewById(R.id.contact_divider);
			vh.displayName = (TextView) convertView
					.findViewById(R.id.contact_tv_name);
			vh.avatar = (HOLAAvatar) convertView
					.findViewById(R.id.contact_iv_photo);
			vh.phone = (TextView) convertView
					.findViewById(R.id.contact_tv_phone);
			vh.phonetype = (TextView) convertView
					.findViewById(R.id.contact_tv_phonetype);
			vh.checkstate = (CheckedTextView) convertView
					.findViewById(R.id.contact_ctv_check);
			vh.invite = (ImageView) convertView
					.findViewById(R.id.contact_iv_invite);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Only the phone number and display name are written per row.
		PhoneContact contact = myList.get(position);
		vh.phone.setText(contact.getPhoneNumber());
		vh.displayName.setText(contact.getDisplayName());

		return convertView;
	}

	public void setContacts(ArrayList<PhoneContact> contacts) {
		// A null list empties the adapter; in both branches the list is then told to redraw.
		if (contacts == null) {
			this.myList.clear();
		} else {
			this.myList.clear();
			this.myList.addAll(contacts);
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	static class ViewHolder {
		View divider;

		public TextView displayName;
		public HOLAAvatar avatar;
		TextView phone;
		TextView phonetype;
		CheckedTextView checkstate;
		ImageView invite;
	}

}
