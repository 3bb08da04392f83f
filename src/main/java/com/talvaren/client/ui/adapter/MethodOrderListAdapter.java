/*
 * Backs a reorderable list of sending methods and reports the resulting order. The constructor
 * builds the list once from SendingMethod.newSendingMethodList. getView fills recycled rows, and
 * drop moves one entry to a new index and refreshes the list. getMethods then reads the order back
 * as method values. The header and footer rows reuse the same row layout but are built outside the
 * recycled path. Method value 2 gets special handling: its row follows isFreeEnabled, and
 * getMethods puts 2 first when isFreeEnabled is false.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.entity.SendingMethod;

import java.util.ArrayList;
import java.util.List;

public class MethodOrderListAdapter extends BaseAdapter {

	private static final String TAG = "MethodOrderListAdapter";
	
	protected final LayoutInflater inflater;
	
	protected List<SendingMethod> methods;
	protected final boolean isFreeEnabled;
	private final Context mContext;
	private final boolean isInviteEnabled;
	
	public MethodOrderListAdapter(Context context, boolean isFreeApp, boolean isInviteEnabled)
	{
		mContext = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isFreeEnabled = isFreeApp;
		this.isInviteEnabled = isInviteEnabled;
		// isFreeEnabled is passed for both of the last two arguments; drop later reorders this
		// same list in place.
		methods = SendingMethod.newSendingMethodList(mContext, this.isInviteEnabled, isFreeEnabled, isFreeEnabled);
	}
	
	@Override
	public int getCount() {
		return methods.size();
	}

	@Override
	public SendingMethod getItem(int position) {
		return methods.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the entry's method value, so ids are distinct only while no two entries
		// share a method.
		return methods.get(position).method;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		boolean isEnabled = true;
		SendingMethod method = methods.get(position);
		// A row with method 2 is enabled only when isFreeEnabled is true; every other row falls
		// back to the BaseAdapter default, which is true.
		switch (method.method) {
		case 2:
			isEnabled = isFreeEnabled;
			break;
		default:
			isEnabled = super.isEnabled(position);
			break;
		}
		
		return isEnabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		SendingMethod method = methods.get(position);
		
		if (convertView == null)
		{
			vh = new ViewHolder();
			// Inflating with a null parent means the layout root's own layout params are not
			// applied.
			convertView = inflater.inflate(R.layout.row_method_order, null); 
			
			vh.line1 = (TextView) convertView.findViewById(R.id.method_select_line1);
			vh.line2 = (TextView) convertView.findViewById(R.id.method_select_line2);
			vh.icon = (ImageView) convertView.findViewById(R.id.method_select_icon);
			convertView.setTag(vh);
		}
		else
		{
			vh = (ViewHolder) convertView.getTag();
		}
		
		vh.line1.setText(method.Title);
		
		// Both visibility and enabled state are set on every pass because a recycled view may
		// still carry the previous row's state.
		switch (method.method) {
		case 2:
			vh.line2.setVisibility(View.GONE);
			convertView.setEnabled(isFreeEnabled);
			break;
		// This label is a string resource id, so it matches only an entry whose method value
		// equals that id; only that row shows the summary line.
		case R.string.invite_to_hola:
			vh.line2.setText(R.string.invite_method_summary);
			vh.line2.setVisibility(View.VISIBLE);
			convertView.setEnabled(true);
			break;

		default:
			vh.line2.setVisibility(View.GONE);
			convertView.setEnabled(true);
			break;
		}

		vh.icon.setImageResource(method.drawable);
		
		return convertView;
	}
	
	/**
	 * from and to are list indices; for example, with [A,B,C], drop(0,2) removes A to give [B,C]
	 * and then inserts it at 2, giving [B,C,A]. Indices out of range throw
	 * IndexOutOfBoundsException.
	 */
	public void drop(int from, int to) {
		Log.w(TAG, "drop: " + from + " -> " + to);
		SendingMethod item = methods.get(from);
		
		methods.remove(item);
		methods.add(to, item);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Builds a standalone row for one method. The drag handle is made INVISIBLE rather than GONE,
	 * so it keeps its space and the header lines up with the draggable rows.
	 */
	public View createHeaderView(SendingMethod method, boolean isEnabled){
		final View convertView = inflater.inflate(R.layout.row_method_order, null); 
		
		((TextView)convertView.findViewById(R.id.method_select_line1)).setText(method.Title);
		convertView.findViewById(R.id.method_select_line2).setVisibility(View.GONE);
		convertView.findViewById(R.id.drag_handle).setVisibility(View.INVISIBLE);
		convertView.setEnabled(isEnabled);
		
		return convertView;
	}
	
	/**
	 * The footer shows only the tip text beside an arrow icon, with no title and no drag handle,
	 * and it is disabled so it cannot be clicked.
	 */
	public View createFooterView(){
		final View convertView = inflater.inflate(R.layout.row_method_order, null);
		final TextView line2 = (TextView) convertView.findViewById(R.id.method_select_line2);
		line2.setText(R.string.priority_sending_method_tip);
		line2.setPadding(0, 0, 0, 0);
		// This padding dimension becomes the icon's left padding, while the tip text's own padding
		// is cleared above.
		final int pixsm = mContext.getResources().getDimensionPixelSize(R.dimen.padding);
		final ImageView icon = (ImageView) convertView.findViewById(R.id.method_select_icon);
		icon.setImageResource(R.drawable.ic_arrow);
		
		convertView.findViewById(R.id.drag_handle).setVisibility(View.GONE);
		convertView.findViewById(R.id.method_select_line1).setVisibility(View.GONE);
		convertView.setEnabled(false);
		
		icon.setPadding(pixsm, 0, 0, 0);
		
		return convertView;
	}
	
	/**
	 * When isFreeEnabled is false, 2 is placed ahead of the user's order; for example, a list
	 * ordered [a,b] yields [2,a,b].
	 */
	public ArrayList<Integer> getMethods() {
		final ArrayList<Integer> orderedMethods = new ArrayList<Integer>();
		
		final int size = methods.size();

		if(!isFreeEnabled){
			orderedMethods.add(2);
		}
		
		for(int i=0; i<size; i++){
			orderedMethods.add(methods.get(i).method);
		}
		
		return orderedMethods;
	}
	
	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		TextView line1;
		TextView line2;
		ImageView icon;
	}
	
}
