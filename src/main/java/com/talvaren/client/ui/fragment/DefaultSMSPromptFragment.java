/*
 * Asks the user to make this app the default SMS app, with three actions. An underlined learn-more
 * link opens the tour, the enable button calls setDefaultSmsApp, and the later button finishes the
 * host activity.
 */
package com.talvaren.client.ui.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.util.MessagingUtils;

public class DefaultSMSPromptFragment extends HolaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_defaultsms_prompt, container,
				false);
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		TextView learnMore = (TextView) view.findViewById(R.id.learn_more);
		// OR-ing the flag adds the underline while keeping the paint flags already set.
		learnMore.setPaintFlags(learnMore.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		learnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Open.startTour(getActivity());
			}
		});
		view.findViewById(R.id.btn_enable).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessagingUtils.setDefaultSmsApp(getActivity());
					}
				});
		view.findViewById(R.id.btn_later).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Closes the whole host activity, not just this fragment.
						getActivity().finish();
					}
				});
	}
}
