package com.talvaren.client.widget;

import android.content.Context;

import com.actionbarsherlock.widget.SearchView;

/**
 * The action bar search view of the contact lists.
 */
public class MySearchView extends SearchView {

	public MySearchView(Context context) {
		super(context);
	}
}
