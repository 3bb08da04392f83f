/*
 * Blocks the back key and offers a button that asks to make this app the default SMS app. Each
 * onResume checks whether that has happened and, if so, tells the host through
 * Callback.onSMSEnabled. The host must implement Callback, which onAttach enforces.
 */
package com.talvaren.client.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talvaren.client.R;
import com.talvaren.client.util.MessagingUtils;

public final class EnableDefaultSMSFragment extends HolaFragment {

	private Callback mCallback;

	public static EnableDefaultSMSFragment newInstance() {
		return new EnableDefaultSMSFragment();
	}
	
	/**
	 * Resume follows the return from the system prompt, so this is where the user's choice is
	 * noticed. It fires on every resume while the app is default, so the host may be notified more
	 * than once.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (MessagingUtils.isDefaultSmsAppNotifier(getActivity())) {
			mCallback.onSMSEnabled();
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_enable_sms, container,
				false);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Returning true consumes both down and up events for back, keeping it from the
				// activity, while every other key passes through.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		Button makeDefault = (Button) view.findViewById(R.id.btn_make_default);
		makeDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MessagingUtils.setDefaultSmsApp(getActivity());
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The callback is required by onResume, so a host that lacks it fails here at attach
			// time.
			mCallback = (Callback) activity;
		}

		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Callback.");
		}
	}

	public interface Callback {
		public void onSMSEnabled();
	}

}
