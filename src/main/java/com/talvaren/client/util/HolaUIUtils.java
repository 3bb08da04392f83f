/*
 * Small view and window helpers: a labelled phone header, a dimmed window background, and a view's
 * on-screen bounds.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvaren.client.R;

public class HolaUIUtils {

	/**
	 * A non-null msisdn must hold at least two parts; the first two are concatenated, for example
	 * a prefix and a number.
	 */
	public static void setMobileHeader(Context ctx, TextView tv_mobile, String[] msisdn) {
		String value;
		if (msisdn == null) {
			value = "ERROR 404";
		} else {
			value = msisdn[0] + msisdn[1];
		}

		String txt = ctx.getString(R.string.mobile_number) + ": " + value;
		tv_mobile.setText(txt);
	}

	/**
	 * Writes a 0.6 dim level into the window's attributes, then turns on dimming of whatever lies
	 * behind the window.
	 */
	public static void dimBackground(Window window) {
		WindowManager.LayoutParams clp = window.getAttributes();
		clp.dimAmount = 0.6f;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Returns null for a null view or if the location lookup throws. Otherwise returns screen
	 * coordinates, so a view at (10, 20) sized 100×50 gives left 10, top 20, right 110, bottom 70.
	 */
	public static Rect getViewDimensions(View v) {
		Rect location = null;
		if (v != null) {
			int[] loc_int = new int[2];
			try {
				v.getLocationOnScreen(loc_int);
			} catch (NullPointerException npe) {
				return location;
			}

			location = new Rect();

			location.left = loc_int[0];
			location.top = loc_int[1];
			location.right = location.left + v.getWidth();
			location.bottom = location.top + v.getHeight();
		}

		return location;
	}

}
