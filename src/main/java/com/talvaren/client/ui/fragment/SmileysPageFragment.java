/*
 * Shows a grid of smileys with a backspace button and passes smiley picks and backspace presses to
 * a SmileysPageListener. The listener may be set before or after the view exists: it is kept in a
 * field and handed to each new adapter.
 */
package com.talvaren.client.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.talvaren.client.R;
import com.talvaren.client.entity.SmileyEntry;
import com.talvaren.client.ui.adapter.SmileyGridAdapter;

public class SmileysPageFragment extends HolaFragment {
	protected static final String TAG = SmileysPageFragment.class.getSimpleName();
	protected static final boolean DEBUG = false;
	GridView grid;
	SmileyGridAdapter mAdapter;
	
	private SmileysPageListener mSmileyListener;
	
	public static SmileysPageFragment newInstance() {
		SmileysPageFragment f = new SmileysPageFragment();
		return f;
	}
	
	public void setOnSmileysPageListener(SmileysPageListener listener){
		mSmileyListener = listener;
		// The adapter exists only after onStart; until then the listener is just stored, and
		// onStart passes it on.
		if(mAdapter != null) mAdapter.setOnSmileysPageListener(listener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View smileyView = inflater.inflate(R.layout.composer_smileys, null, false);
		grid = (GridView)smileyView.findViewById(R.id.grid);
		
		ImageButton backspace = (ImageButton)smileyView.findViewById(R.id.btn_backspace);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			// Backspace presses are ignored until a listener is set.
    			if (mSmileyListener != null) mSmileyListener.onBackspacePressed();
			}
		});
		
		return smileyView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A new adapter is built on every start, always with the current listener.
		mAdapter = new SmileyGridAdapter(getActivity(), mSmileyListener);
		grid.setAdapter(mAdapter);	
	}
	
	public interface SmileysPageListener {
		public void onSmileySelected(SmileyEntry smiley);
		public void onBackspacePressed();
	}
}
