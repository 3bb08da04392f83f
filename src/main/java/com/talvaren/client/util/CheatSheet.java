package com.talvaren.client.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * CheatSheet for Views.
 * 
 * Offers a handy way to set "cheat sheet" tooltips on your views.
 * 
 * Simply call {@link setup} to set up a long click listener that will
 * display a toast with a helpful description near the view.
 */
public class CheatSheet {

	/**
	 * Converted to pixels by screen density. For example, 48 dp at density 2.0 is 96 px.
	 */
	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	/**
	 * Sets up a cheat sheet for the given view, using its content description as text.
	 * 
	 * @param view The view for which you want to show a cheat sheet toast
	 */
	public static void setup(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false when there is no description lets the long click be handled
				// normally.
				return showCheatSheet(v, v.getContentDescription());
			}
		});
	}

	public static void setup(final View view, final int textResId) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, v.getContext().getString(textResId));
			}
		});
	}

	public static void setup(View view, final CharSequence text) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, text);
			}
		});
	}

	public static void remove(View view) {
		view.setOnLongClickListener(null);
	}

	/**
	 * Show a cheat sheet for the given view, with the given message.
	 * <p>
	 * The cheat sheet is shown above the view, or below it if there is not enough room above.
	 * 
	 * @param view The view associated with this cheat sheet toast
	 * @param text What to display
	 * @return true if the cheat sheet was shown, false otherwise
	 *         (for example if text is null or empty)
	 */
	private static boolean showCheatSheet(View view, CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}

		int[] screenPos = new int[2]; // origin is device display
		Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		// The x offset is relative to the screen centre because of CENTER_HORIZONTAL. For example,
		// a view centred at 300 on a 1080 px screen gives 300 - 540 = -240.
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS *
				context.getResources().getDisplayMetrics().density);

		Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// The toast goes below the view only when the view's top is closer to the top of the
		// screen than one toast height.
		boolean showBelow = screenPos[1] < estimatedToastHeight;
		// Below, the y offset runs from the top of the visible frame to the view's bottom. Above,
		// it runs from the frame's bottom to the view's top.
		if (showBelow) {
			// Show below
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top + viewHeight);
		} else {
			// Show above
			cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					displayFrame.bottom - screenPos[1]);
		}

		cheatSheet.show();
		return true;
	}
}
