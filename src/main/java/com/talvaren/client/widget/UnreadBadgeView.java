package com.talvaren.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Badge that shows a positive unread count and is gone otherwise.
 */
public class UnreadBadgeView extends TextView {

	public UnreadBadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUnreadCount(int count) {
		if (count > 0) {
			setText(String.valueOf(count));
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}
}
