package com.talvaren.client.widget;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * Recipient bubbles are added without layout params and must wrap into rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

	@Test
	public void bubblesWrapIntoRowsAndHeightSumsThem() {
		FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication(), null);
		int[] heights = { 20, 30, 25 };
		for (int h : heights) {
			TextView bubble = new TextView(flow.getContext());
			bubble.setWidth(60);
			bubble.setHeight(h);
			flow.addView(bubble);
		}
		flow.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		flow.layout(0, 0, 150, flow.getMeasuredHeight());

		// Two 60px bubbles fit in 150px, the third starts a second row below the higher one.
		assertEquals(30 + 25, flow.getMeasuredHeight());
		assertEquals(60, flow.getChildAt(1).getLeft());
		assertEquals(0, flow.getChildAt(2).getLeft());
		assertEquals(30, flow.getChildAt(2).getTop());
	}
}
