/*
 * Renders message search hits as list rows. newView inflates a row, caches its two text views in a
 * holder stored as the view tag, and fixes the body's line limit. bindView reads that holder back,
 * so it only works on views made by newView. Each row shows a label for the message's address or
 * conversation, and the body with the query passed to markTextWithBold.
 */
package com.talvaren.client.search.fragment.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.entity.Contact;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.sync.WebMessage;

public class MessageSearchAdapter extends BaseSearchAdapter<WebMessage> {
	private final int maxlines;
	/**
	 * When displayAllText is true the body line limit is Integer.MAX_VALUE, so snippets are never
	 * cut. Otherwise the limit comes from the max_search_lines integer resource.
	 */
	public MessageSearchAdapter(Context context, boolean displayAllText) {
		super(context);
		
		final Resources res = context.getResources();
		final int maxlines ;
		if(displayAllText)
		{
			maxlines = Integer.MAX_VALUE;
		}
		else
		{		
			maxlines = res.getInteger(R.integer.max_search_lines);
		}
		this.maxlines = maxlines;
		
	}

	@Override
	public void bindView(View view, Context context, WebMessage item, CharSequence query) {
		
		MessageSearchAdapter.ViewHolder vh = (MessageSearchAdapter.ViewHolder) view.getTag();
		final Contact contact = ContactsManager.getInstance(context).getContact(item.getAddress());
		final PhoneContact ph = new PhoneContact(contact, item.getAddress());
		final CharSequence display ;
		// Type 3 messages take the conversation display name found by device thread id; every
		// other type uses the contact's labeled string for the address.
		if(item.getType() == 3)
        {
			display = ConversationsManager.getInstance().get(context, item.getDeviceThreadID(), false).getDisplayName(context, true);
        }
        else
        {   
        	display = ph.getLabeledString();
        }
        vh.mAddress.setText(display);
		markTextWithBold(vh.mBody, item.getBody(), query);
	}

	@Override
	public View newView(LayoutInflater inflater, Context context, ViewGroup parent) {
		MessageSearchAdapter.ViewHolder vh = new ViewHolder();
		
		View view = inflater.inflate(R.layout.row_searchresult_messages, null);
		vh.mAddress = (TextView) view.findViewById(R.id.result_address);
		vh.mBody = (TextView) view.findViewById(R.id.result_snippet);
		vh.mBody.setMaxLines(maxlines);
		view.setTag(vh);
		return view;
	}
	
	private static class ViewHolder {
		TextView mAddress;
		TextView mBody;
	}

	
}
