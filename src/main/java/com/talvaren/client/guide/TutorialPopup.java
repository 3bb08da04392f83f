package com.talvaren.client.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvaren.client.HolaTrack;
import com.talvaren.client.R;
import com.talvaren.client.util.HolaUIUtils;
import com.talvaren.client.util.Logger;

import java.util.Arrays;

/**
 * Bubble style popup
 * Used as a guide for novice users
 */
public class TutorialPopup extends PopupWindow {
	public static final boolean DEBUG = false;
	static final String TAG = "TutorialPopup";

	public static final void log(String msg) {
		Log.d(TAG, msg);
	}

	public interface OnUserDismissListener {
		/**
		 * Sending the id of the popup type that was dismissed
		 */
		void onUserDismissed(int popupIdentifier);
	}

	public class PopupTypeIdentifier {
		public static final int SELECT_CONTACTS = 1;
		public static final int CHANGE_METHOD = 2;
		public static final int SCHEDULED = 3;
		public static final int INVITATION_TUTORIAL = 4;
		public static final int CHANGE_METHOD_QUICK_REPLY = 5;
		public static final int SCHEDULED_QUICK_REPLY = 6;
		public static final int SWITCHED_TO_HOLA = 7;
		public static final int SWITCHED_TO_SIM = 8;
		public static final int SWITCHED_TO_FREE = 9;
		public static final int ONLINE_STATUS = 10;
	}

	private static final int TOP = 0;
	private static final int BOTTOM = 1;

	private OnUserDismissListener mUserDismissListenerCallback;

	/**
	 * -1 means no built-in type was assigned.
	 */
	private int popupIdentifier = -1;
	/**
	 * Used for plurals text when this popup type is shown
	 */
	private int quantity = 1;
	private int pointerMargin = 0;

	public TutorialPopup(Context context) {
		super(context);
	}

	public TutorialPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private TutorialPopup(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	/**
	 * @param context
	 * @param popupType
	 *            The built-in predefined type of this popup
	 * @returns {@link com.talvaren.client.guide.TutorialPopup}
	 */
	public static TutorialPopup newInstance(Context context, final int popupType) {
		return newInstance(context, popupType, R.dimen.guide_bubble_width_short_text);
	}

	/**
	 * @param context
	 * @param popupType
	 *            The built-in predefined type of this popup
	 * @param quantity
	 *            Used for plurals text when this popup type is shown
	 * @returns {@link com.talvaren.client.guide.TutorialPopup}
	 */
	public static TutorialPopup newInstanceQuantity(Context context, final int popupType, int quantity) {
		return newInstance(context, popupType, R.dimen.guide_bubble_width_short_text, quantity);
	}

	/**
	 * @param context
	 * @param popupType
	 *            The built-in predefined type of this popup
	 * @param resDimenSize
	 *            The id of a dimension that represents the maximum width for
	 *            this popup window
	 * @returns {@link com.talvaren.client.guide.TutorialPopup}
	 */
	public static TutorialPopup newInstance(Context context, final int popupType, int resDimenSize) {
		return newInstance(context, popupType, resDimenSize, 1);
	}

	/**
	 * @param context
	 * @param popupType
	 *            The built-in predefined type of this popup
	 * @param resDimenSize
	 *            The id of a dimension that represents the maximum width for
	 *            this popup window
	 * @param quantity
	 *            Used for plurals text when this popup type is shown
	 * 
	 * @returns {@link com.talvaren.client.guide.TutorialPopup}
	 */
	public static TutorialPopup newInstance(Context context, final int popupType, int resDimenSize, int quantity) {
		/* POPULATING INTERNAL STATIC DATA FOR THIS TYPE OF POPUP */
		int[] values = popupResourses(popupType);
		final int resBubbleDrawable = values[0]; // bubble background
		final int resIconDrawable = values[1]; // icon
		final int resStringText = values[2]; // string

		/* BUILD THE POPUP'S VIEW HIERARCHY */
		LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.guide_bubble, null, false);
		TextView text = (TextView) contentView.findViewById(android.R.id.text1);
		ImageView icon = (ImageView) contentView.findViewById(android.R.id.icon1);

		// Only string and plurals ids set text; any other resource type leaves the layout's text
		// unchanged.
		if (resStringText == 0) {
			text.setText(""); // clear
		} else {
			String type = context.getResources().getResourceTypeName(resStringText);
			if (type.equalsIgnoreCase("string")) {
				text.setText(resStringText);
			} else if (type.equalsIgnoreCase("plurals")) {
				text.setText(context.getResources().getQuantityString(resStringText, quantity));
			}
		}
		// With 0, the icon keeps whatever the layout defines.
		if (resIconDrawable != 0) {
			icon.setImageResource(resIconDrawable);
		}
		contentView.setBackgroundResource(resBubbleDrawable);
		text.setMaxWidth(context.getResources().getDimensionPixelSize(resDimenSize));

		/* SET LAYOUT PARAMETERS */
		final int width = LayoutParams.WRAP_CONTENT;
		final int height = LayoutParams.WRAP_CONTENT;
		final TutorialPopup popup = new TutorialPopup(contentView, width, height);
		// values[3] is a dimension id resolved to pixels here; showAt reads it for LEFT and RIGHT
		// alignment.
		popup.pointerMargin = context.getResources().getDimensionPixelOffset(values[3]);
		popup.popupIdentifier = popupType;
		// changeUItoValues compares against this to skip redundant updates.
		popup.quantity = quantity; // register for possible text updating
		// Starts with no listener; callers attach one after creation.
		popup.setOnUserDismissListener(null);
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss(true);
			}
		});
		popup.update(); // make PopupWindow aware of new width and height

		return popup;
	}

	/**
	 * @param listener
	 *            The listener to call when the user close this popup
	 */
	public void setOnUserDismissListener(OnUserDismissListener listener) {
		mUserDismissListenerCallback = listener;
	}

	/**
	 * @param activity
	 * @param root
	 *            The container that the popup will be positioned relative to
	 *            its middle
	 * @param anchor
	 *            View the position should be relative to
	 * @param align
	 *            Alignment of pointer inside the popup
	 */
	public void showAtBottom(Activity activity, View root, View anchor, Align align) {
		showAt(TutorialPopup.BOTTOM, activity, root, anchor, align, 0, 0);
	}

	/**
	 * @param activity
	 * @param root
	 *            The container that the popup will be positioned relative to
	 *            its middle
	 * @param anchor
	 *            View the position should be relative to
	 * @param align
	 *            Alignment of pointer inside the popup
	 * @param a_OffsetX
	 *            Final offset in X axis
	 * @param a_OffsetY
	 *            Final offset in Y axis
	 */
	public void showAtBottom(Activity activity, View root, View anchor, Align align, int a_OffsetX, int a_OffsetY) {
		showAt(TutorialPopup.BOTTOM, activity, root, anchor, align, a_OffsetX, a_OffsetY);
	}

	/**
	 * @param activity
	 * @param root
	 *            The container that the popup will be positioned relative to
	 *            its middle
	 * @param anchor
	 *            View the position should be relative to
	 * @param align
	 *            Alignment of pointer inside the popup
	 */
	public void showAtTop(Activity activity, View root, View anchor, Align align) {
		showAt(TutorialPopup.TOP, activity, root, anchor, align, 0, 0);
	}

	/**
	 * @param activity
	 * @param root
	 *            The container that the popup will be positioned relative to
	 *            its middle
	 * @param anchor
	 *            View the position should be relative to
	 * @param align
	 *            Alignment of pointer inside the popup
	 * @param a_OffsetX
	 *            Final offset in X axis
	 * @param a_OffsetY
	 *            Final offset in Y axis
	 */
	public void showAtTop(Activity activity, View root, View anchor, Align align, int a_OffsetX, int a_OffsetY) {
		showAt(TutorialPopup.TOP, activity, root, anchor, align, a_OffsetX, a_OffsetY);
	}

	/**
	 * Does nothing if the activity is gone or finishing or a view is null. The final offsets are
	 * added after alignment and clamping.
	 */
	private void showAt(final int where, final Activity activity, final View container, final View attachedView,
		Align align, int a_OffsetX, int a_OffsetY) {
		if (activity == null || activity.isFinishing() || container == null || attachedView == null) {
			return;
		}

		int xPos = 0;
		int yPos = 0;
		int[] location = new int[2];

		attachedView.getLocationOnScreen(location);
		Rect anchorRect = HolaUIUtils.getViewDimensions(attachedView);
		Rect boxRec = HolaUIUtils.getViewDimensions(container);

		container.measure(0, 0);
		View item = getContentView();
		item.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// A 0 spec is UNSPECIFIED with size 0, so this gives the content's natural width before
		// clamping.
		item.measure(0, 0);

		int popupWidth = item.getMeasuredWidth();
		int popupHeight = 0;

		int anchoredWidth = (anchorRect.right - anchorRect.left);
		switch (align) {
		// Puts the popup's left edge pointerMargin before the anchor's horizontal centre so the
		// pointer lands on it. An anchor at 100 with width 40 and a margin of 16 gives xPos 104.
		case LEFT:
			xPos = anchorRect.left + anchoredWidth / 2;
			xPos -= pointerMargin;
			break;
		case RIGHT:
			// Mirrors LEFT: the right edge sits pointerMargin past the anchor's centre.
			xPos = anchorRect.left + anchoredWidth / 2 - popupWidth;
			xPos += pointerMargin;
			break;
		case CENTER:
		default:
			// Uses only boxRec.right. With right 720 and width 400 this gives 160.
			xPos = (boxRec.right - popupWidth) / 2;
			break;
		}

		// Clamps to the container by shrinking the width, not by shifting. With left 0, xPos -30
		// and width 300, the width becomes 270 at x 0.
		if (xPos < boxRec.left) {
			int outsidemargin = Math.abs(boxRec.left - xPos);
			popupWidth -= outsidemargin;
			xPos = boxRec.left;
		}
		// With xPos 500, width 300 and right 720, the overflow is 80, so the width becomes 220 and
		// the popup still ends at 720.
		if (xPos + popupWidth > boxRec.right) {
			int outsidemargin = Math.abs(boxRec.right - (xPos + popupWidth));
			popupWidth -= outsidemargin;
			xPos = boxRec.right - popupWidth;
		}

		/*
		 * IMPORTANT TRICK! THIS ENSURES THE TEXT WILL ALWAYS BE WRAPPED BY THE
		 * ACTUAL SIZE RECEIVED FROM US
		 */
		this.setWidth(popupWidth);
		// Re-measures with the clamped width as an upper bound so the text wraps to it and the
		// measured height counts the wrapped lines; the first measure only gave the unwrapped
		// size.
		item.measure(
			View.MeasureSpec.makeMeasureSpec(popupWidth, MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
			);

		popupHeight = item.getMeasuredHeight();

		switch (where) {
		case TutorialPopup.BOTTOM:
			yPos = anchorRect.bottom;
			break;
		case TutorialPopup.TOP:
			// Falls through to default, which only breaks, so yPos keeps the top-placement value.
			yPos = anchorRect.top - popupHeight;
		default:
			break;
		}

		xPos += a_OffsetX;
		yPos += a_OffsetY;

		final int finalX = xPos;
		final int finalY = yPos;

		/* POST TO MAKE SURE THE UI IS READY TO HANDLE DRAWING FOR US */
		attachedView.post(new Runnable() {

			@Override
			public void run() {
				// The activity may start finishing between posting and running, so this is checked
				// again.
				if (activity != null && !activity.isFinishing()) {
					showAtLocation(attachedView, Gravity.NO_GRAVITY, finalX, finalY);
				}
			}
		});
	}

	/**
	 * Returns {background drawable, icon drawable or 0, string or plurals id, pointer margin
	 * dimen}. Unknown types throw IllegalArgumentException, so newInstance and changeUItoValues
	 * throw for them too.
	 */
	public static int[] popupResourses(int popupIdentifier) {
		int[] values = new int[4];
		Arrays.fill(values, 0);
		switch (popupIdentifier) {
		case PopupTypeIdentifier.SELECT_CONTACTS:
			values[0] = R.drawable.pm_bubble_up_green;
			values[1] = R.drawable.ic_pm_contact;
			values[2] = R.string.guide_txt_newsms_contact;
			values[3] = R.dimen.guide_bubbleUp_pointerPaddingRight;
			break;
		case PopupTypeIdentifier.CHANGE_METHOD:
			values[0] = R.drawable.pm_bubble_down_green;
			values[1] = 0;
			values[2] = R.string.guide_txt_replybar_send;
			values[3] = R.dimen.guide_bubbleDown_pointerPaddingRight;
			break;
		case PopupTypeIdentifier.CHANGE_METHOD_QUICK_REPLY:
			values[0] = R.drawable.pm_bubble_down_lblue_small;
			values[1] = R.drawable.ic_pm_send_method;
			values[2] = R.string.guide_txt_replybar_send_short;
			values[3] = R.dimen.guide_bubbleDownSmall_pointerPaddingRight;
			break;
		case PopupTypeIdentifier.SCHEDULED_QUICK_REPLY:
		// Both scheduled types share one look.
		case PopupTypeIdentifier.SCHEDULED:
			values[0] = R.drawable.pm_bubble_down_dblue_small;
			values[1] = R.drawable.ic_pm_schedule;
			values[2] = R.string.guide_txt_replybar_clock;
			values[3] = R.dimen.guide_bubbleDownSmall_pointerPaddingRight;
			break;
		case PopupTypeIdentifier.INVITATION_TUTORIAL:
			values[0] = R.drawable.pm_bubble_up_yellow;
			values[1] = R.drawable.ic_pm_contact;
			values[2] = R.string.guide_txt_list_contact;
			values[3] = R.dimen.guide_bubbleUp_pointerPaddingLeft;
			break;
		case PopupTypeIdentifier.SWITCHED_TO_HOLA:
			values[0] = R.drawable.pm_bubble_down_lblue_small;
			values[1] = R.drawable.ic_sendvia_hola;
			values[2] = R.plurals.guide_txt_switched_to_hola;
			values[3] = R.dimen.guide_bubbleDown_pointerPaddingRight;
			break;
		case PopupTypeIdentifier.SWITCHED_TO_SIM:
			values[0] = R.drawable.pm_bubble_down_dblue_small;
			values[1] = R.drawable.ic_sendvia_sim;
			values[2] = R.plurals.guide_txt_switched_to_sim;
			values[3] = R.dimen.guide_bubbleDown_pointerPaddingRight;
			break;
		case PopupTypeIdentifier.SWITCHED_TO_FREE:
			values[0] = R.drawable.pm_bubble_down_green_small;
			values[1] = R.drawable.ic_sendvia_free;
			values[2] = R.plurals.guide_txt_offline;
			values[3] = R.dimen.guide_bubbleDown_pointerPaddingRight;
			break;
		case PopupTypeIdentifier.ONLINE_STATUS:
			values[0] = R.drawable.pm_bubble_up_dblue;
			values[1] = 0;
			values[2] = R.string.popup_online_status_desc;
			values[3] = R.dimen.guide_bubbleDown_pointerPaddingRight;
			break;
		default:
			throw new IllegalArgumentException("Value " + popupIdentifier + " does not supported for "
				+ PopupTypeIdentifier.class.getSimpleName());
		}
		return values;
	}

	/**
	 * @param actionByUser
	 *            If true, notifies the dismiss listener and tracks the
	 *            dismissal
	 */
	public void dismiss(boolean actionByUser) {
		if (actionByUser) {
			if (mUserDismissListenerCallback != null) {
				mUserDismissListenerCallback.onUserDismissed(popupIdentifier);
			}
			trackUiTutorialDismissed();
		}
		// Exceptions from the underlying dismiss are logged, not rethrown.
		try {
			super.dismiss();
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	/**
	 * Routes every plain dismiss() through the user path, so the listener and tracking run for any
	 * caller of dismiss().
	 */
	@Override
	public void dismiss() {
		dismiss(true);
	}

	/**
	 * Only types that trackAppendIdentifier labels produce an event; the switched and online
	 * status types send nothing.
	 */
	protected void trackUiTutorialDismissed() {
		String label = new String("bubble");
		label = trackAppendIdentifier(label, popupIdentifier);
		if (label != null && !label.equals("bubble")) {
			HolaTrack.trackGuideEvent(getContentView().getContext().getApplicationContext(), "guide dismiss", label, null);
		}
	}

	public static void trackUiTutorialAchievement(Context simpleContext, int popupTypeIdentifier, int count) {
		String label = new String("bubble");
		label = trackAppendIdentifier(label, popupTypeIdentifier);
		if (label != null && !label.equals("bubble")) {
			Long value = null;
			// Counts of 12345 or more are sent with no value.
			if (count < Guide.ACHIEVEMENT_POPUP_VALUE) { // 12345 and above is a fake count for popup
									// types without count
				value = (long) count;
			}
			HolaTrack.trackGuideEvent(simpleContext.getApplicationContext(), "guide achievement", label, value);
		}
	}

	/**
	 * Returns null for types without a label; callers treat null as "do not track".
	 */
	public static String trackAppendIdentifier(String label, int popupType) {
		String s;
		switch (popupType) {
		case PopupTypeIdentifier.SELECT_CONTACTS:
			s = label.concat(" select contact");
			break;
		case PopupTypeIdentifier.CHANGE_METHOD:
		case PopupTypeIdentifier.CHANGE_METHOD_QUICK_REPLY:
			s = label.concat(" sending method");
			break;
		case PopupTypeIdentifier.SCHEDULED_QUICK_REPLY:
		case PopupTypeIdentifier.SCHEDULED:
			s = label.concat(" schedule");
			break;
		case PopupTypeIdentifier.INVITATION_TUTORIAL:
			s = label.concat(" invitation");
			break;
		default:
			s = null;
			break;
		}
		return s;
	}

	/**
	 * Use this method if you plan on using a single popup for multiple purposes
	 * and simple transition between these purposes
	 * 
	 * @param context
	 *            Context
	 * @param popUpSwitchingId
	 *            target popup type
	 * @param quantity
	 *            Used for plurals text when this popup type is shown
	 */
	public void changeUItoValues(Context context, int popUpSwitchingId, int quantity) {
		// A matching type and quantity skips all work, so a quantity set through setQuantity
		// counts as already shown.
		if (popupIdentifier == popUpSwitchingId && quantity == this.quantity) {
			return; // already has the expected look
		}
		View contentView = getContentView();
		int[] values = popupResourses(popUpSwitchingId);
		final int resBubbleDrawable = values[0]; // bubble background
		final int resIconDrawable = values[1]; // icon
		final int resStringText = values[2]; // string
		TextView text = (TextView) contentView.findViewById(android.R.id.text1);
		ImageView icon = (ImageView) contentView.findViewById(android.R.id.icon1);
		if (resStringText == 0) {
			text.setText(""); // clear
		} else {
			String type = context.getResources().getResourceTypeName(resStringText);
			if (type.equalsIgnoreCase("string")) {
				text.setText(resStringText);
			} else if (type.equalsIgnoreCase("plurals")) {
				text.setText(context.getResources().getQuantityString(resStringText, quantity));
			}
		}
		// With 0, the icon from the previous type stays in place.
		if (resIconDrawable != 0) {
			icon.setImageResource(resIconDrawable);
		}
		contentView.setBackgroundResource(resBubbleDrawable);
		setContentView(contentView);
		// Updated together with the look so later showAt calls use the new pointer offset.
		pointerMargin = context.getResources().getDimensionPixelOffset(values[3]);
		this.popupIdentifier = popUpSwitchingId;
		this.quantity = quantity; // register for possible text updating
		update();
	}

	/**
	 * Returns null when the popup came from a public constructor, which never sets the -1
	 * sentinel.
	 */
	public Integer getTypeIdentifier() {
		return popupIdentifier == -1 ? null : popupIdentifier;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * Only stores the value; the shown text is not re-rendered here.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
