/*
 * Shows every smiley known to SmileyParser as a grid of images, built once at construction.
 * Entries are keyed 0 to count-1 in a SparseArray, so a grid position maps directly to a parser
 * index. Clicking a cell passes its SmileyEntry to whichever listener is current. That listener
 * can be replaced later with setOnSmileysPageListener.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talvaren.client.R;
import com.talvaren.client.entity.SmileyEntry;
import com.talvaren.client.ui.fragment.SmileysPageFragment;
import com.talvaren.client.util.SmileyParser;

public class SmileyGridAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private SparseArray<SmileyEntry> smileyEntries;
	private SmileysPageFragment.SmileysPageListener mListener;

	public SmileyGridAdapter(Context context, SmileysPageFragment.SmileysPageListener listener) {
		mListener = listener;
		mInflater = LayoutInflater.from(context);
		buildEntries();
	}

	private void buildEntries() {
		// Each call replaces the entries with a fresh array, so the grid reflects the parser's
		// count at that moment.
		smileyEntries = new SparseArray<SmileyEntry>();

		// id and key advance together, so each key equals the parser index. Because keys only
		// increase, append can add at the end without a search.
		for (int id = 0, key = 0, size = SmileyParser.getInstance().getSmileyCount();
			id < size;
			id++, key++) {
			final int drawableID = SmileyParser.getInstance().getImage(id);
			final String text = SmileyParser.getInstance().getText(id);
			smileyEntries.append(key, new SmileyEntry(drawableID, text));
		}
	}

	@Override
	public int getCount() {
		return smileyEntries.size();
	}

	@Override
	public SmileyEntry getItem(int position) {
		// keyAt converts the position to its key; since the keys are 0 to n-1, position 3 maps to
		// key 3.
		return smileyEntries.get(smileyEntries.keyAt(position));
	}

	@Override
	public long getItemId(int position) {
		// The id is the drawable resource id, so two entries using the same drawable would share
		// an id.
		return smileyEntries.get(smileyEntries.keyAt(position)).drawableID;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_smiley, null, false);
			holder.emoticon = (ImageView) convertView.findViewById(R.id.smiley);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final SmileyEntry entry = getItem(position);
		
		holder.emoticon.setImageResource(entry.drawableID);
		// A new click listener is attached on each bind so a recycled cell reports its current
		// entry. mListener is read only when the click happens, so a listener set later is the one
		// called.
		holder.emoticon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onSmileySelected(entry);
				
			}
		});
		
		return convertView;
	}
	
	/**
	 * Being static, the holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		ImageView emoticon;
	}
	
	public void setOnSmileysPageListener(SmileysPageFragment.SmileysPageListener listener) {
		mListener = listener;
	}

}
