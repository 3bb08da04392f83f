package com.talvaren.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

import com.talvaren.client.R;

/**
 * ListView whose attributes are resolved against the fast-scroll theme.
 */
public class FastscrollThemedListView extends ListView {

	public FastscrollThemedListView(Context context, AttributeSet attrs) {
		// wraps the context so the list is built with the fast-scroll theme
		super(new ContextThemeWrapper(context, R.style.Theme_HolaStandard_FastscrollThemedListView), attrs);
	}
}
