/*
 * An ImageView that paints a spinner-background drawable over its whole area after its normal
 * content. The view's drawable state is passed on to that drawable, so the spinner reflects
 * pressed and other states.
 */
package com.talvaren.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talvaren.client.R;

public class TriggerImageView extends ImageView {

	private Drawable m_SpinnerIndicator;

	public TriggerImageView(Context context) {
		super(context);

		init();
	}

	public TriggerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public TriggerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {
		m_SpinnerIndicator = getContext().getResources().getDrawable(R.drawable.holastandard_spinner_background_holo_light);
		// The callback lets the drawable ask this view to redraw itself.
		m_SpinnerIndicator.setCallback(this);
	}

	@Override
	protected void onSizeChanged(int a_Width, int a_Height, int a_OldWidth, int a_OldHeight) {
		super.onSizeChanged(a_Width, a_Height, a_OldWidth, a_OldHeight);
		// The bounds track the view's size, so the spinner always covers the full area.
		m_SpinnerIndicator.setBounds(0, 0, a_Width, a_Height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The spinner is drawn after super, so it lies on top of the image.
		m_SpinnerIndicator.draw(canvas);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Invalidating after the state is copied makes the next draw show the drawable's new
		// state.
		m_SpinnerIndicator.setState(getDrawableState());
		invalidate();
	}
}
