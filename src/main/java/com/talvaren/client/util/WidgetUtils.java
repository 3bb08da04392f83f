package com.talvaren.client.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class WidgetUtils {

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * A view id not used by aapt-generated ids, like View.generateViewId, which it calls from
	 * API 17 on.
	 */
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT >= 17) {
			return View.generateViewId();
		}
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt ids have a non-zero high byte, so values stay below 0x00FFFFFF.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1;
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}
