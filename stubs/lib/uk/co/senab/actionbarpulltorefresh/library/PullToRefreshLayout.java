/*
 * Replacement of the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh), written
 * for this app from its callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A layout whose children can be pulled down. A pull on a child that is at its top, over half the
 * layout's height, shows the refresh indicator (a bar along the top) and calls the listener once.
 * Touches that are no pull reach the children as usual. No pull starts while disabled or
 * refreshing.
 */
public class PullToRefreshLayout extends FrameLayout {

	private final int mTouchSlop;
	private OnRefreshListener mListener;
	private ProgressBar mIndicator;
	private boolean mRefreshing;

	/** The child under the gesture, null when no pull can start. */
	private View mPulledView;
	private float mStartY;
	private boolean mPulling;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	void setup(OnRefreshListener listener) {
		mListener = listener;
		mIndicator = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		mIndicator.setIndeterminate(true);
		mIndicator.setVisibility(View.GONE);
		addView(mIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP));
	}

	/**
	 * Shows or hides the refresh indicator; the listener is not called.
	 */
	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mIndicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return followPull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		followPull(ev);
		return mPulledView != null;
	}

	/**
	 * Follows a gesture; true once it is a pull, from then on the layout takes it.
	 */
	private boolean followPull(MotionEvent ev) {
		if (!isEnabled() || mRefreshing) {
			mPulledView = null;
			mPulling = false;
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPulledView = childAt(ev.getX(), ev.getY());
			mStartY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPulledView == null) {
				break;
			}
			float pulled = ev.getY() - mStartY;
			if (!mPulling) {
				if (pulled > mTouchSlop && isAtTop(mPulledView)) {
					mPulling = true;
				} else if (pulled < 0 || !isAtTop(mPulledView)) {
					// The pull counts from where the child reached its top.
					mStartY = ev.getY();
				}
			}
			if (mPulling && pulled > getHeight() / 2) {
				View view = mPulledView;
				mPulledView = null;
				mPulling = false;
				setRefreshing(true);
				if (mListener != null) {
					mListener.onRefreshStarted(view);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulledView = null;
			mPulling = false;
			break;
		}
		return mPulling;
	}

	private View childAt(float x, float y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child != mIndicator && child.getVisibility() == View.VISIBLE
					&& x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
					&& y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	private static boolean isAtTop(View view) {
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			return list.getChildCount() == 0 || list.getFirstVisiblePosition() == 0
					&& list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		return view.getScrollY() <= 0;
	}
}
