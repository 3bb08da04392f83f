/*
 * Lists scheduled messages, each showing a formatted send time and a body with smileys rendered.
 * The list starts empty and is replaced as a whole by setScheduledMessages, which triggers a
 * redraw. A null list is tolerated in the count, item and id lookups.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.entity.ScheduledMessage;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.SmileyParser;

import java.util.ArrayList;
import java.util.List;

public class ScheduledListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final Context mContext;
	private List<ScheduledMessage> mData;
	
	public ScheduledListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mData = new ArrayList<ScheduledMessage>();
	}

	@Override
	public int getCount() {
		// A null list, which setScheduledMessages can store, counts as zero rows.
		return (mData == null) ? 0 : mData.size();
	}

	@Override
	public ScheduledMessage getItem(int position) {
		// A position at or beyond the count returns null; negative positions are not checked.
		return (mData != null && position < getCount()) ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// When a list is present, the id is the message's session id; -1 is returned only when
		// there is no list.
		return (mData == null) ? -1 : getItem(position).getSessionID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.row_scheduled, null);

			vh = new ViewHolder();
			vh.body = (TextView) convertView.findViewById(R.id.scheduled_tv_body);
			vh.date = (TextView) convertView.findViewById(R.id.scheduled_tv_date);
			
			convertView.setTag(vh);
		}
		else
		{
			vh = (ViewHolder) convertView.getTag();
		}
		
		final ScheduledMessage message = getItem(position);
		
		vh.date.setText(MessagingUtils.formatTimeStampString(mContext, message.getDateToSend(), true));
		// SmileyParser turns the text into styled text with smiley image spans.
		vh.body.setText(SmileyParser.getInstance().addSmileySpans(message.getText()));
			
		return convertView;
	}
	
	public void setScheduledMessages(final List<ScheduledMessage> messages) {
		// The caller's list is kept by reference, and notifyDataSetChanged makes the list redraw
		// with it.
		mData = messages;
		notifyDataSetChanged();
	}
	

	private class ViewHolder {
		TextView body;
		TextView date;
	}

}
