/*
 * Shows a drop-down list of SendingMethod entries anchored below a view and reports taps to one
 * listener. The constructor builds the adapter, inflates the popup layout, measures it for width
 * and asks the adapter to measure every row for height, so the popup is sized once for the list it
 * was given. show and dismiss act only when the showing state differs. A row tap records the last
 * valid method, calls the listener and dismisses, so setOnItemSelectedListener must be called
 * before the first tap.
 */
package com.talvaren.client.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.entity.SendingMethod;

import java.util.List;

/**
 * This AnchoredListPopup can be used to create an anchored popup with list of clickable send methods. The clickable
 * list will automatically dismiss when user clicks on a list item. Each item is clickable when it's enabled.
 */
public class AnchoredListPopup {

	private OnItemSelectedListener m_SelectionListener;

	private Context m_Context;
	private View m_Anchor;
	private PopupWindow m_PopupContainer;
	private ListView m_ListView;
	private SendingMethod m_LastSelectedItem;

	public AnchoredListPopup(Context a_Context, View a_Anchor, int a_ListItemLayout, List<SendingMethod> a_Items) {
		if (a_Context == null) {
			throw new NullPointerException("a_Context cannot be null.");
		}

		// Only an Activity context is accepted; any other context is rejected with the same
		// exception type as the null checks.
		if (!(a_Context instanceof Activity)) {
			throw new NullPointerException("a_Context should be instance of Activity.");
		}

		if (a_Anchor == null) {
			throw new NullPointerException("a_Anchor cannot be null.");
		}

		if (a_Items == null) {
			throw new NullPointerException("a_Items cannot be null.");
		}

		m_Context = a_Context;
		m_Anchor = a_Anchor;
		ListAdapter adapter = new ListAdapter(m_Context, a_Items, a_ListItemLayout);

		LayoutInflater inflater = LayoutInflater.from(a_Context);
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.popup_anchored_list, null);
		m_ListView = (ListView) view.findViewById(R.id.send_method_list);
		m_ListView.setAdapter(adapter);
		m_ListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_ListView.setOnItemClickListener(new OnInternalItemClickListener());

		// Measure the layout unconstrained so the popup gets its natural width.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// The root was inflated with no parent and so has no layout params; giving it placeholder
		// ones lets measure run.
		view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		view.measure(spec, spec);

		// Width is the measured root width and height is the summed row and divider height, so the
		// popup fits every row without waiting for the list to lay itself out; the final true
		// makes the popup focusable.
		m_PopupContainer = new PopupWindow(view, view.getMeasuredWidth(), adapter.getComputedMaxHeight(m_ListView),
				true);
		m_PopupContainer.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		m_PopupContainer.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Shows this anchored list.
	 */
	public void show() {
		if (!m_PopupContainer.isShowing()) {
			m_PopupContainer.showAsDropDown(m_Anchor);
		}
	}

	/**
	 * Dismisses this anchored list if it's showing.
	 */
	public void dismiss() {
		if (m_PopupContainer.isShowing()) {
			m_PopupContainer.dismiss();
		}
	}

	public void setOnItemSelectedListener(OnItemSelectedListener a_Listener) {
		m_SelectionListener = a_Listener;
	}

	public interface OnItemSelectedListener {
		public void onItemSelected(AnchoredListPopup a_Source, SendingMethod a_Selected, int action);
	}

	/**
	 * Toggles the popup from the anchor: a tap while it is showing hides it, otherwise it is shown
	 * below the anchor.
	 */
	private class OnAnchorClickListener implements View.OnClickListener {

		@Override
		public void onClick(View a_View) {
			if (m_PopupContainer.isShowing()) {
				m_PopupContainer.dismiss();
			} else {
				m_PopupContainer.showAsDropDown(m_Anchor);
			}
		}
	}

	private class OnInternalItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
			ListAdapter adapter = (ListAdapter) m_ListView.getAdapter();
			SendingMethod selectedMethod = adapter.getItem(a_Position);

			// The tapped row's method code is passed on even when invalid, but only a valid one
			// replaces m_LastSelectedItem, so the listener may receive the previous valid item, or
			// null if none was chosen yet, together with an invalid action.
			int methodAction = selectedMethod.method;
			if (SendingMethod.isValidMethod(methodAction)) {
				m_LastSelectedItem = selectedMethod;
			}

			m_SelectionListener.onItemSelected(AnchoredListPopup.this, m_LastSelectedItem, methodAction);
			m_PopupContainer.dismiss();
		}
	}

	private class ListAdapter extends BaseAdapter {

		private final int TITLE_ID = R.id.send_method_title;
		private final int DESCRIPTION_ID = R.id.send_method_description;
		private final int IMAGE_ID = R.id.send_method_image;

		private Context m_Context;
		private List<SendingMethod> m_Items;
		private int m_ItemLayout;

		public ListAdapter(Context a_Context, List<SendingMethod> a_Items, int a_ItemLayout) {
			m_Context = a_Context;
			m_Items = a_Items;
			m_ItemLayout = a_ItemLayout;
		}

		@Override
		public int getCount() {
			return m_Items.size();
		}

		@Override
		public SendingMethod getItem(int a_Position) {
			return m_Items.get(a_Position);
		}

		@Override
		public long getItemId(int a_Position) {
			return a_Position;
		}

		@Override
		public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
			SendingMethod item = getItem(a_Position);
			View view = a_ConvertView;

			// A recycled row is reused when given; otherwise a new row is inflated against the
			// parent without attaching, since the list attaches it itself.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(m_Context);
				view = inflater.inflate(m_ItemLayout, a_Parent, false);
			}

			TextView title = (TextView) view.findViewById(TITLE_ID);
			TextView description = (TextView) view.findViewById(DESCRIPTION_ID);
			ImageView image = (ImageView) view.findViewById(IMAGE_ID);

			// The row and its three children all follow the item's enabled flag, so disabled
			// entries render in their disabled state.
			title.setEnabled(item.isEnabled);
			description.setEnabled(item.isEnabled);
			image.setEnabled(item.isEnabled);
			view.setEnabled(item.isEnabled);

			title.setText(item.Title);
			description.setText(item.Description);
			image.setImageDrawable(m_Context.getResources().getDrawable(item.drawable));
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Taps are accepted only on enabled items; an empty list returns true without
			// indexing.
			return Utils.isEmpty(m_Items) ? true : m_Items.get(position).isEnabled;
		}

		/**
		 * Calculates total of all view heights, including dividers.
		 * 
		 * @param a_ListView
		 * @return The total height of all items.
		 */
		public int getComputedMaxHeight(ListView a_ListView) {
			int dividerHeight = a_ListView.getDividerHeight();
			// n rows have n-1 dividers between them, and none when empty; for 3 rows of 40px with
			// a 2px divider the result is 120 + 2*2 = 124.
			int dividerCount = (getCount() > 0) ? getCount() - 1 : 0;
			int totalHeight = 0;
			int size = getCount();
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			View view = null;

			for (int i = 0; i < size; i++) {
				// One view is passed back as the convert view, so a single row is inflated and
				// rebound for every item; the null parent leaves it without layout params until
				// the next line sets them.
				view = getView(i, view, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
				view.measure(spec, spec);
				totalHeight += view.getMeasuredHeight();
			}

			return totalHeight + (dividerHeight * dividerCount);
		}
	}
}
