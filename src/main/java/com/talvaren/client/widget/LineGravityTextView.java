/*
 * A TextView that chooses its gravity once, on its first draw: text that spans more than one line
 * is aligned left and centred vertically, and single-line text is centred.
 */
package com.talvaren.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class LineGravityTextView extends TextView {

	private static final boolean debug = false;
	
	/** Log tag for this class */
	private static final String TAG = "LineGravityTextView";

	/**
	 * Once set, later draws skip the check, so text changes afterwards keep the first gravity.
	 */
	private boolean hasGravityFixed = false;

	public LineGravityTextView(Context context) {
		super(context);
	}

	public LineGravityTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public LineGravityTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasGravityFixed) {
			// The line count is only reliable after layout, which is why the check happens during
			// drawing rather than in a constructor.
			int numLines = getLineCount();
			if (numLines > 1) {
				setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else {
				setGravity(Gravity.CENTER);
			}

			hasGravityFixed = true;
		}
	}

}
