package com.talvaren.client.util;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Image span over a drawable whose bounds the caller has already set.
 */
public class DrawableSpan extends DynamicDrawableSpan {

	private final Drawable mDrawable;

	public DrawableSpan(Drawable drawable, int verticalAlignment) {
		super(verticalAlignment);
		mDrawable = drawable;
	}

	@Override
	public Drawable getDrawable() {
		return mDrawable;
	}
}
