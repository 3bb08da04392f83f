package com.talvaren.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.talvaren.client.R;
import com.talvaren.client.util.ImageResizer;

/**
 * Circular image that can draw an indicator near the bottom-right corner on top of the image.
 */
public class HOLAAvatar extends CircleImageView {

	/** Log tag of this class */
	private static final String TAG = HOLAAvatar.class.getSimpleName();

	/** Indicator to parent size ratio */
	private static final float INDICATOR_TO_PARENT_RATIO = (float) 0.4f;

	/** Scale factor */
	private static final float SCALE_FACTOR = 1.4f;

	/** Horizontal offset from edge */
	private static final int OFFSET_X = 0;

	/** Vertical offset from edge */
	private static final int OFFSET_Y = 0;

	// Private Members:
	/** Drawable to show when user is HOLA user */
	private Drawable mFreeIndicator;

	/** Is the image matching a registered user */
	private Boolean isRegistered = null;

	/** Is the indicator displayed when registered user */
	private Boolean isIndicatorVisible = null;

	public HOLAAvatar(Context context) {
		super(context);
		init(context);
	}

	public HOLAAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HOLAAvatar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {
		mFreeIndicator = context.getResources().getDrawable(R.drawable.ic_free_indicator);
		// The callback lets the indicator's own invalidations redraw this view.
		mFreeIndicator.setCallback(this);
	}

	public void setRegistered(boolean registered) {
		// Null means never set, so the first call always redraws.
		if (isRegistered == null || isRegistered.booleanValue() != registered) {
			isRegistered = registered;
			invalidate();
		}
	}

	/** Will show the "HOLA" Indicator if the user is registered and the indicator is visible */
	private boolean showIndicator() {
		// Unset flags default to true, so the indicator shows until either setter turns it off.
		if (isRegistered == null) {
			isRegistered = true;
		}
		if (isIndicatorVisible == null) {
			isIndicatorVisible = true;
		}

		if (!isRegistered || !isIndicatorVisible)
			return false;

		return true;
	}

	public void setIndicatorVisible(boolean isVisible) {
		if (isIndicatorVisible == null || isIndicatorVisible.booleanValue() != isVisible) {
			isIndicatorVisible = isVisible;
			// Any change while registered or unset forces a redraw.
			if (isRegistered == null || isRegistered)
				invalidate();
		}
	}

	// #########################################################################
	// Overridden Methods
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int bitmap) {
		Bitmap mBitmap;
		// Samples the resource to the current view size, so the result depends on layout having
		// run.
		mBitmap = ImageResizer.decodeSampledBitmapFromResource(getResources(), bitmap, getWidth(), getHeight());

		setImageBitmap(mBitmap);
	}

	// #########################################################################
	// Callback Methods
	@Override
	protected void onSizeChanged(int a_Width, int a_Height, int a_OldWidth, int a_OldHeight) {
		super.onSizeChanged(a_Width, a_Height, a_OldWidth, a_OldHeight);
		// Example: width 100 gives an indicator 40 wide. A 20x10 drawable then gets height 20, and
		// left = 100 - 40 - paddingRight.
		int l_Width = (int) (INDICATOR_TO_PARENT_RATIO * a_Width);
		int l_Height = (int) ((float) l_Width * ((float) mFreeIndicator.getIntrinsicHeight() / mFreeIndicator
				.getIntrinsicWidth()));
		int l_Left = a_Width - l_Width - getPaddingRight() + OFFSET_X;
		int l_Top = a_Height - l_Height - getPaddingBottom() + OFFSET_Y;
		mFreeIndicator.setBounds(l_Left, l_Top, l_Left + l_Width, l_Top + l_Height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the image and children so it stays on top.
		super.dispatchDraw(canvas);
		if (showIndicator()) {
			mFreeIndicator.draw(canvas);
		}
	}

	/**
	 * Updates the indicator's size, to best fit the current view dimensions
	 */
	private void updateIndicatorDimensions() {
		float newWidth = getWidth() * INDICATOR_TO_PARENT_RATIO;
		float newHeight = newWidth * ((float) mFreeIndicator.getIntrinsicHeight() / mFreeIndicator.getIntrinsicWidth());

		mFreeIndicator.setBounds(0, 0, (int) newWidth, (int) newHeight);
	}
}
