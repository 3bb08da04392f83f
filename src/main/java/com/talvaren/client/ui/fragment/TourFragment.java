package com.talvaren.client.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.entity.TourContent;
import com.talvaren.client.util.Utils;

/**
 * Shows one page of the tour from a TourContent.
 */
public final class TourFragment extends HolaFragment {
	private static final String KEY_CONTENT = "TourFragment:Content";
	
	TourContent mContent;
	
	public static TourFragment newInstance(TourContent fact) {
		TourFragment f = new TourFragment();
		// The content is set directly, not through arguments. onSaveInstanceState keeps it for the
		// recreated fragment.
		f.mContent = fact;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment is built without newInstance, so mContent comes only from here.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getParcelable(KEY_CONTENT);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tour, null, false);
		
		TextView tvHeader = (TextView) view.findViewById(R.id.tour_header);
		ImageView ivImage = (ImageView) view.findViewById(R.id.tour_image);
		TextView tvTitle = (TextView)view.findViewById(R.id.tour_title);
		TextView tvBody = (TextView)view.findViewById(R.id.tour_body);
		
		ivImage.setImageResource(mContent.mImageResourse);
		tvHeader.setText(R.string.ptour_supertitle);
		tvTitle.setText(mContent.mTitleResourse);
		tvBody.setText(mContent.mBodyResourse);
		
		/**
		 * Quick and dirty URL handling for outbound clicks -- if a TourContent view
		 * has a URLSpan object inserted into it via some string resource
		 * then we set a click listener to the tour body textview, which opens
		 * the first URL with a view intent
		 */
		final URLSpan[] ta  = tvBody.getUrls();		
		// Only the first URL in the body is opened, and a tap anywhere on the body opens it.
		if (ta != null && ta.length > 0) {
			tvBody.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = ta[0].getURL();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
					Utils.openIntent(getActivity(), intent);
				}
			});
		}
		
		/**
		 * Only display the header on the first page...
		 */
		if (mContent.mCurrentPosition != 0 ) tvHeader.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the content that a recreated instance restores in onCreate.
		outState.putParcelable(KEY_CONTENT, mContent);
	}

	
}
