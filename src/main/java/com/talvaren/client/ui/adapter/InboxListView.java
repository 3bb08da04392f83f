/*
 * A conversation row layout that fills itself from a ConversationContainer through the ViewHolder
 * cached by InboxListAdapter. bind sets the date, avatar, draft icon, unread badge, styled title,
 * scheduled indicator and smiley-parsed snippet. The two static helpers build a similar " (count)"
 * suffix as separate text.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.SmileyParser;

public class InboxListView extends RelativeLayout {

	private static final String DISPLAY_LABEL_WITH_COUNT = "%s (%d)"; // "Title
																		// (Count)"
	private ImageLoader mImageLoader;

	public void setImageLoader(ImageLoader mImageLoader) {
		this.mImageLoader = mImageLoader;
	}

	public InboxListView(Context context) {
		super(context);

	}

	public InboxListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public InboxListView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

	}

	public void bind(InboxListAdapter.ViewHolder vh, ConversationContainer item,
			Object messageCountColor, Object unreadStyleSpan) {
		vh.date.setText(MessagingUtils.formatTimeStampString(getContext(),
				item.getDisplayingDate(), false));
		CharSequence displayName = item.getDisplayName(getContext(), true);

		// More than one participant shows the group icon, and exactly one loads that contact's
		// photo through mImageLoader. With none, the generic contact icon is shown.
		int recipientSize = item.getParticipantCount();

		if (recipientSize > 1) {
			vh.avatar.setImageResource(R.drawable.ic_group);
		} else if (recipientSize == 1) {
			long contactID = item.getParticipant(0).getContactID();
			mImageLoader.loadImage(contactID, vh.avatar);
		} else {
			vh.avatar.setImageResource(R.drawable.ic_contact);
		}

		// The else branch clears the drawable because a recycled view may still carry a previous
		// row's draft icon.
		if (item.hasDraft()) {
			vh.snippet.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_draft, 0, 0, 0);
		} else {
			vh.snippet.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
		}

		int unreadcount = item.getUnreadCount();
		vh.unreadBadge.setUnreadCount(unreadcount);

		Spannable displaynameSpannable = null;

		int msgCount = item.getMessageCount();

		// Example: name "Ann" with 3 messages gives "Ann (3)", and the color span covers index 3
		// to 7, the " (3)" part; with no messages the plain name is used.
		if (msgCount <= 0) {
			displaynameSpannable = new SpannableString(displayName);
		} else {
			displaynameSpannable = new SpannableString(String.format(
					DISPLAY_LABEL_WITH_COUNT, displayName, msgCount));
			displaynameSpannable.setSpan(messageCountColor, displayName.length(),
					displaynameSpannable.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Bold covers only the name, never the count suffix.
		if (unreadcount > 0) {
			displaynameSpannable.setSpan(unreadStyleSpan, 0,
					displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		vh.displayName.setText(displaynameSpannable);

		if (item.containsScheduledConversations())
			vh.scheduledIndicator.setVisibility(VISIBLE);
		else
			vh.scheduledIndicator.setVisibility(GONE);

		vh.snippet.setText(SmileyParser.getInstance().addSmileySpans(item.getSnippet()));
		vh.avatar.setRegistered(item.isFreeEnabled());
	}

	/**
	 * Appends " (n)" in the given color to the text already in the view, and does nothing for zero
	 * or negative counts.
	 */
	public static void appendCounts(TextView address, int msgCount, int color) {
		if (msgCount <= 0)
			return;
		CharSequence body = address.getText();
		String messageString = " (" + String.valueOf(msgCount) + ")";
		SpannableString spannablecontent = new SpannableString(body
				+ messageString);
		spannablecontent.setSpan(new ForegroundColorSpan(color),
				body.length(), (body.length() + messageString.length()), 33);
		address.setText(spannablecontent);
	}

	/**
	 * Returns null for zero or negative counts, so callers must check before using the result.
	 */
	public static CharSequence getMessageCountSpannable(Context context,
			int msgCount, int color) {
		SpannableString spannablecontent = null;
		if (msgCount <= 0)
			return spannablecontent;
		String messageString = " (" + String.valueOf(msgCount) + ")";
		spannablecontent = new SpannableString(messageString);
		spannablecontent.setSpan(new ForegroundColorSpan(color), 0,
				messageString.length(), 33);
		return spannablecontent;
	}
}
