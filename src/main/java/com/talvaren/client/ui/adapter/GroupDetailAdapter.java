/*
 * Shows the participants of a group conversation, one row per contact taken from a RecipientList.
 * getView reuses rows through a ViewHolder and fills in the name, the phone number with online
 * status, and an avatar, while setRecipients refills the backing list in place. Item ids are
 * simply list positions.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.connect.mqtt.MqttService;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.util.RecipientList;
import com.talvaren.client.widget.HOLAAvatar;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailAdapter extends BaseAdapter {

	final LayoutInflater mInflater;
	final Context 		 mContext;

	final List<PhoneContact> participantList;

    protected ImageLoader mImageLoader;

	public GroupDetailAdapter(Context context, RecipientList recipients, ImageLoader loader) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Copies the recipient values into a list so rows have a fixed index order; setRecipients
		// later refills this same list rather than replacing it.
		participantList = new ArrayList<PhoneContact>( recipients.values() );
        mImageLoader = loader;
	}
	
	@Override
	public int getCount() {
		return participantList.size();
	}

	@Override
	public Object getItem(int position) {
		return participantList.get( position );
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		public HOLAAvatar avatar;
		public TextView displayName;
		TextView address;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// re-use an existing view, if one is supplied in convertView 
		ViewHolder viewHolder;
		if (convertView == null) {
			// no view to re-use, create a new one
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_group_details, null);
			
			viewHolder.avatar = (HOLAAvatar) convertView.findViewById(R.id.contact_iv_photo);
			viewHolder.displayName = (TextView) convertView.findViewById(android.R.id.text1);
			viewHolder.address = (TextView) convertView.findViewById(android.R.id.text2);
			
			convertView.setTag(viewHolder);
		} else {
			// re-use an existing view
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Bind data to Views
		PhoneContact participant = participantList.get(position);
		
		String displayName = participant.getDisplayName();

        // A null or empty name shows the anonymous string instead.
        if( TextUtils.isEmpty(displayName) )
			viewHolder.displayName.setText( R.string.anonymous );
		else
			viewHolder.displayName.setText( displayName );
		
		// When the display name is the phone number itself, showing the number again on the second
		// line would repeat it, so that line is hidden.
		if ( TextUtils.equals(displayName, participant.getPhoneNumber()) )
		    viewHolder.address.setVisibility(View.GONE);
		else {
			// Online status is looked up only for numbers found in the registered-number cache;
			// for those the second line reads the number, a comma, then the status text, and for
			// others it is the bare number.
			boolean isReg = RegisteredNumbersCache.getInstance().isRegistered(participant.getPhoneNumber());
			String onlineStr = "";
			if( isReg ) {
            	onlineStr = ", " + MqttService.getOnlineFriends(mContext)
            	.getStatusText(mContext, participant.getPhoneNumber());
			}
            viewHolder.address.setText(participant.getPhoneNumber() + onlineStr );
            viewHolder.address.setVisibility( View.VISIBLE );
        }

		// The registered badge needs both conditions: the participant is a saved contact and the
		// number is registered.
		viewHolder.avatar.setRegistered(participant.isContact() && participant.isRegisteredNumber());

		// A participant named like the app gets the launcher icon; a contact gets its photo loaded
		// by contact id when an image loader was supplied; anyone else gets the generic contact
		// icon.
		if (TextUtils.equals( displayName, mContext.getString(R.string.app_name) )) {
            viewHolder.avatar.setImageResource(R.drawable.ic_launcher);
        }
		else if (participant.isContact() && mImageLoader != null ) {
            mImageLoader.loadImage( participant.getContactID(), viewHolder.avatar);
        }
		else 
			viewHolder.avatar.setImageResource(R.drawable.ic_contact);

		return convertView;
	} /* end getView */

	public void setRecipients(RecipientList recipients) {
		// Clear and addAll run together under the adapter's monitor, and the new list keeps the
		// order of the recipients' values.
		synchronized(this) {
			participantList.clear();
			participantList.addAll(recipients.values());
		}
	} /* end setRecipients */
	
} /* end GroupDetailAdapter */
