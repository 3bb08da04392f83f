/*
 * Draws the current message recipients as removable bubbles in a FlowLayout that belongs to a
 * NewMessageFragment. updateLayout clears the layout and adds one bubble per non-null recipient
 * from the fragment's callback, filling in a missing Contact by phone number first. Each bubble
 * shows the name, an online status or the phone number, and a contact thumbnail or the default
 * icon. Tapping the name opens the fragment's context menu, and tapping delete removes the
 * recipient and asks the fragment to refresh.
 */
package com.talvaren.client.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvaren.client.App;
import com.talvaren.client.R;
import com.talvaren.client.connect.mqtt.MqttService;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.Contact;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.ui.fragment.NewMessageFragment;
import com.talvaren.client.widget.FlowLayout;
import com.talvaren.client.widget.HOLAAvatar;

import java.util.Collection;

public class BubbleReceivers {

	private static final String TAG = "BubbleReceivers";

	public static final int BubbleItemId = R.drawable.recipient_box;

	private final FlowLayout flowlayout;
	private final LayoutInflater inflater;
	private NewMessageFragment fragment;
	private ImageLoader m_ImageLoader;

	public BubbleReceivers(NewMessageFragment convFragment, FlowLayout flowlayout) {
		this.flowlayout = flowlayout;
		this.fragment = convFragment;
		this.inflater = LayoutInflater.from(convFragment.getSherlockActivity());

		Activity activity = convFragment.getActivity();
		int imageSize = activity.getResources().getDimensionPixelSize(R.dimen.contact_bubble_image);
		// Loader whose processing step turns a contact id, passed as a Long, into a square
		// thumbnail of the configured size.
		m_ImageLoader = new ImageLoader(activity, imageSize) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhotoThumbnail((Long) data, getImageSize());
			}

			private Bitmap loadContactPhotoThumbnail(Long data, int a_ImageSize) {
				Bitmap result = null;

				// The thumbnail is queried only while the fragment is attached; when it is not, or
				// no photo exists, the default contact icon scaled to the square size is returned
				// instead.
				if (BubbleReceivers.this.fragment.isAdded()) {
					result = ContactUtils.getContactThumbnail(data, BubbleReceivers.this.fragment.getActivity()
							.getContentResolver(), a_ImageSize, a_ImageSize);
				}

				// TODO What if not added?
				if (result == null) {
					result = BitmapFactory.decodeResource(BubbleReceivers.this.fragment.getResources(),
							R.drawable.ic_contact);
					result = Bitmap.createScaledBitmap(result, a_ImageSize, a_ImageSize, false);
				}

				return result;
			}
		};
	}

	public void updateLayout() {
		flowlayout.removeAllViews();
		Collection<PhoneContact> contacts = fragment.mConvCallback.getRecipientList().values();
		for (PhoneContact pc : contacts) {
			if (pc != null) {
				// A recipient without a Contact gets one looked up by its number and stored on it,
				// so later rebuilds skip the lookup when one was found.
				if (pc.getContact() == null) {
					Contact contact = ContactsManager.getInstance(fragment.getActivity()).getContact(
							pc.getPhoneNumber());
					pc.setContact(contact);
				}

				addBubble(pc);
			} else {
				Log.d(TAG, "was null");
			}
		}
	}

	private void addBubble(final PhoneContact number) {
		// Nothing is added while the fragment is detached, since the steps below need its activity
		// and resources.
		if (fragment.isAdded()) {
			String myAutoComplete = number.toString();

			// TODO Optimize this code!
			View convertView = inflater.inflate(R.layout.bubble_item, null);

			TextView text = (TextView) convertView.findViewById(R.id.bubble_tv_display_name);
			text.setOnTouchListener(fragment);
			ImageButton delete = (ImageButton) convertView.findViewById(R.id.bubble_iv_delete_number);
			delete.setOnTouchListener(fragment);
			HOLAAvatar image = (HOLAAvatar) convertView.findViewById(R.id.bubble_iv_image);
			TextView status = (TextView) convertView.findViewById(R.id.bubble_tv_status);

			String statusText = null;
			// Only registered numbers query the online-friends status; a missing or empty status
			// falls back to the plain phone number.
			boolean isRegistered = RegisteredNumbersCache.getInstance().isRegistered(number.getPhoneNumber());
			if (isRegistered) {
				statusText = MqttService.getOnlineFriends(App.getContext()).getStatusText(App.getContext(),
						number.getPhoneNumber());
			}
			if (TextUtils.isEmpty(statusText)) {
				statusText = number.getPhoneNumber();
			}
			status.setText(statusText);

			image.setRegistered(isRegistered);
			// TODO Better to put it on adapter...

			int imageSize = fragment.getResources().getDimensionPixelSize(R.dimen.contact_bubble_image);
			// Here the thumbnail is read directly rather than through m_ImageLoader, with the same
			// default-icon fallback.
			Bitmap result = ContactUtils.getContactThumbnail(number.getContactID(), fragment.getActivity()
					.getContentResolver(), imageSize, imageSize);
			if (result == null) {
				result = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_contact);
				result = Bitmap.createScaledBitmap(result, imageSize, imageSize, false);
			}

			image.setImageBitmap(result);

			text.setTypeface(null, Typeface.NORMAL);
			text.setText(myAutoComplete);
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// TODO config other actions.
					v.setId(BubbleItemId);
					v.setTag(number);
					fragment.registerForContextMenu(v);
					v.performLongClick();
				}
			});
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setId(BubbleItemId);
					v.setTag(number);

					// Removes the recipient under the key that RecipientList.getKeyNumber derives
					// from its number, then has the fragment refresh.
					fragment.mConvCallback.getRecipientList().remove(RecipientList.getKeyNumber(number.getPhoneNumber()));
					fragment.updateAutoComplete();
				}
			});

			flowlayout.addView(convertView);
		}
	}
}
