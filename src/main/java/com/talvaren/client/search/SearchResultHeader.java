package com.talvaren.client.search;

import android.view.View;
import android.widget.TextView;

import com.talvaren.client.R;

/**
 * Header of a search section: the section title with its indicator icon on the left, and how many
 * results were left out. The given view is the header (R.id.search_header) or a layout holding
 * it; inside the header, android.R.id.title shows the title and android.R.id.summary the count.
 */
public class SearchResultHeader {

	private final View mHeader;
	private final TextView mTitle;
	private final TextView mRemaining;

	public SearchResultHeader(View v) {
		// findViewById also answers the view itself when it carries the id.
		mHeader = v.findViewById(R.id.search_header);
		mTitle = (TextView) mHeader.findViewById(android.R.id.title);
		mRemaining = (TextView) mHeader.findViewById(android.R.id.summary);
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setIndicatorLeft(int resId) {
		mTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	public void setVisible(boolean visible) {
		mHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows "n more" for a positive count and hides the count otherwise.
	 */
	public void setRemainingCount(int remaining) {
		if (remaining > 0) {
			mRemaining.setText(mRemaining.getResources().getString(R.string.search_more_results, remaining));
			mRemaining.setVisibility(View.VISIBLE);
		} else {
			mRemaining.setVisibility(View.GONE);
		}
	}

	public void setOnHeaderClickListener(View.OnClickListener listener) {
		mHeader.setOnClickListener(listener);
	}
}
