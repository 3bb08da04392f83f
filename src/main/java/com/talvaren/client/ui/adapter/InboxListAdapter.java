/*
 * Lists inbox conversations from the adapter's own copy of the ConversationContainer list. Each
 * row is inflated once, with its children cached in a ViewHolder tag. Binding is handed to the row
 * view itself through InboxListView.bind, along with the image loader and two spans. Those spans
 * are built once in the constructor and reused for every row.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.widget.HOLAAvatar;
import com.talvaren.client.widget.UnreadBadgeView;

import java.util.ArrayList;
import java.util.List;

public class InboxListAdapter extends BaseAdapter {
	/**
	 * Replaced as a whole by setConversations and never shared with the caller.
	 */
	private final List<ConversationContainer> mData = new ArrayList<ConversationContainer>();
	private final LayoutInflater mInflater;
	/**
	 * Both spans are created once per adapter and passed to every bind call, not allocated per
	 * row.
	 */
	private final ForegroundColorSpan messageCountSpan;
	private final StyleSpan unreadStyleSpan;
	private ImageLoader mImageLoader;

	/**
	 * Must be set before rows with exactly one participant are bound, since InboxListView uses it
	 * to load that participant's photo.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		mImageLoader = imageLoader;
	}

	public void setConversations(List<ConversationContainer> convItems) {
		mData.clear();
		// Null input leaves the list empty, and the view is still told to redraw.
		if (convItems != null) {
			mData.addAll(convItems);
		}
		notifyDataSetChanged();
	}

	public InboxListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		messageCountSpan = new ForegroundColorSpan(context.getResources()
				.getColor(R.color.light_grey));
		unreadStyleSpan = new StyleSpan(Typeface.BOLD);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public ConversationContainer getItem(int position) {
		return (ConversationContainer) mData.get(position);
	}

	@Override
	public View getView(int site, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_conversation, parent,
					false);
			holder = new ViewHolder();
			holder.avatar = (HOLAAvatar) convertView
					.findViewById(R.id.conversations_iv_avatar);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.snippet = (TextView) convertView.findViewById(R.id.snippet);
			holder.displayName = (TextView) convertView
					.findViewById(R.id.address);
			holder.unreadBadge = (UnreadBadgeView) convertView
					.findViewById(R.id.unread_badge);
			holder.scheduledIndicator = (ImageView) convertView
					.findViewById(R.id.scheduled);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The cast needs the root of row_conversation to be an InboxListView. The loader is set on
		// every bind so a recycled row uses the adapter's current one.
		InboxListView workingView = (InboxListView) convertView;
		workingView.setImageLoader(mImageLoader);
		final ConversationContainer data = getItem(site);
		workingView.bind(holder, data, messageCountSpan, unreadStyleSpan);

		return convertView;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	public static class ViewHolder {
		TextView date;
		ImageView scheduledIndicator;
		public HOLAAvatar avatar;
		TextView snippet;
		public TextView displayName;
		UnreadBadgeView unreadBadge;

	}

}
