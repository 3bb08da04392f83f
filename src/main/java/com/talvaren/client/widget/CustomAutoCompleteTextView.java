/*
 * A text field that suggests phone contacts as the user types. Each text change stores the filter
 * and restarts loader 0 on the hosting ConversationActivity. onCreateLoader then builds a filtered
 * contacts URI, or the unfiltered one, and each finished cursor is swapped into the
 * AutoCompleteAdapter. The adapter is given an ImageLoader that fetches contact thumbnails by
 * contact id. The context must be a ConversationActivity, because init casts it.
 */
package com.talvaren.client.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.talvaren.client.R;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.adapter.AutoCompleteAdapter;
import com.talvaren.client.util.ContactUtils;

public class CustomAutoCompleteTextView extends AutoCompleteTextView implements
		LoaderManager.LoaderCallbacks<Cursor> {
    private static final boolean DEBUG = false;
	private ConversationActivity parentActivity;

	private AutoCompleteAdapter mAdapter = null;
	private String mCurFilter;

	private ImageLoader mImageLoader;
	private final String DEBUG_TAG = "CustomAutoCompleteTextView";

	public CustomAutoCompleteTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@Override
	public void setOnTouchListener(final View.OnTouchListener l) {
		if (mAdapter != null) {
			mAdapter.setOnTouchListener(l);
		}
		super.setOnTouchListener(l);
	}

	private void init(final Context context) {
		parentActivity = (ConversationActivity) context;

		mAdapter = new AutoCompleteAdapter(parentActivity);

		// The size comes from the contact icon dimension. processBitmap receives a contact id as a
		// Long and returns a square thumbnail of that size.
		mImageLoader = new ImageLoader(context, context.getResources().getDimensionPixelSize(R.dimen.ic_contact_size)) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhotoThumbnail((Long) data, getImageSize());
			}

			private Bitmap loadContactPhotoThumbnail(Long data, int size) {
				return com.talvaren.client.util.ContactUtils
						.getContactThumbnail(data, context.getContentResolver(), size, size);
			}
		};

		mImageLoader.setLoadingImage(R.drawable.ic_contact);
		mImageLoader.addImageCache(parentActivity.getSupportFragmentManager(), 0.1f);
        mAdapter.setImageLoader(mImageLoader);

		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is kept as typed and onCreateLoader URI-encodes it. Empty text
				// clears the filter.
				mCurFilter = !TextUtils.isEmpty(s) ? s.toString() : null;
				// restartLoader discards any running load, so the new filter is applied. It uses
				// the same id 0 as initLoader.
				parentActivity.getSupportLoaderManager().restartLoader(0, null, CustomAutoCompleteTextView.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// With a threshold of 1, the drop-down can appear after a single character.
		setThreshold(1);
		setAdapter(mAdapter);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adpt, View v, int pos, long id) {
                mAdapter.onAdd(pos);
			}
		});

		setImeOptions(EditorInfo.IME_ACTION_NEXT);
		setSingleLine();

		// initLoader reuses an existing loader with id 0 if one is already held by the activity's
		// LoaderManager.
		parentActivity.getSupportLoaderManager().initLoader(0, null, this);
	}

	public void setAutoCompletedItemClickListener(
			AutoCompleteAdapter.OnAutoCompletedItemClickListener eventListener) {
		mAdapter.setAutoCompletedItemClickListener(eventListener);
	}

	@Override public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		final Uri baseUri;
		if (mCurFilter != null) {
			// For example, filter "a b" becomes the filter URI with "a%20b" appended, and the
			// limit parameter caps the result at 11 rows.
			baseUri = Uri.withAppendedPath(ContactUtils.PHONE_CONTACTS_FILTER_URI, Uri.encode(mCurFilter)).buildUpon()
					.appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, "11")
					.build();
		} else {
			baseUri = ContactUtils.PHONE_CONTACTS_URI;
		}

		return new CursorLoader(parentActivity, baseUri,
				ContactUtils.PHONE_CONTACTS_PROJECTION, null, null, null);
	}

	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	/**
	 * Passing null drops the adapter's reference to the cursor that the loader is about to
	 * release.
	 */
	@Override public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	public void requestCompletionFor(PhoneContact mEditValue) {
		// setText fires the TextWatcher, which restarts the loader with this name. The drop-down
		// is then shown and the adapter filtered by the same name.
		setText(mEditValue.getDisplayName());
		showDropDown();
		mAdapter.performFilter(mEditValue.getDisplayName());
	}

	public void updateListItems() {
		// Empty text sets the filter to null, so the next load uses the unfiltered contacts URI.
		setText("");
	}
}
