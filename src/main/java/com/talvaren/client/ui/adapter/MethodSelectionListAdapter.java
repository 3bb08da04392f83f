/*
 * Shows sending methods as a list in which radio buttons can mark the chosen method. The
 * constructor builds the list and decides from selectedMethod whether radio buttons appear at all.
 * getView fills recycled rows and checks the radio whose method equals mSelectedMethod. It then
 * takes the row's enabled state from isEnabled, where METHOD_FREE follows isFreeEnabled and other
 * rows use the BaseAdapter default.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.entity.SendingMethod;

import java.util.List;

public class MethodSelectionListAdapter extends BaseAdapter
{
	private final static String TAG = "MethodSelectionListAdapter";
    private final LayoutInflater inflater;
	
	private List<SendingMethod> methods;
	private final boolean isFreeEnabled;
	private final boolean showRadioButtons;
	private final boolean isInviteEnabled;
	
	private int mSelectedMethod;
	
	private final Context mContext;
	
	public MethodSelectionListAdapter(Context context, boolean isFreeEnabled, boolean isInviteEnabled, int selectedMethod)
	{
		mContext = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isFreeEnabled = isFreeEnabled;
		this.isInviteEnabled = isInviteEnabled;
		
		// Product info is shown when free is enabled or invite is disabled; for example, free
		// false with invite true gives false.
		final boolean showProductsInfo = this.isFreeEnabled || !this.isInviteEnabled;
		methods = SendingMethod.newSendingMethodList(mContext, this.isInviteEnabled,  this.isFreeEnabled, showProductsInfo);
		mSelectedMethod = selectedMethod;
		// A negative selectedMethod such as -1 hides every radio button, while 0 or above shows
		// them; mSelectedMethod is only assigned here.
		showRadioButtons = mSelectedMethod > -1;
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
		return methods.get(position).method;
	}
	
	@Override
	public boolean hasStableIds()
	{
		// Stable ids hold because each id is the item's method value, which does not depend on
		// position.
		return true;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		boolean isEnabled = true;
		SendingMethod method = methods.get(position);
		switch (method.method) {
		case SendingMethod.METHOD_FREE:
			isEnabled = isFreeEnabled;
			break;
		default:
			isEnabled = super.isEnabled(position);
			break;
		}
		
		return isEnabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SendingMethod method = methods.get(position);
		ViewHolder vh;

		if (convertView == null)
		{
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_method_select, null); 
			
			vh.line1 = (TextView) convertView.findViewById(R.id.method_select_line1);
			vh.line2 = (TextView) convertView.findViewById(R.id.method_select_line2);
			vh.radio = (RadioButton) convertView.findViewById(R.id.method_select_check);
 			vh.icon = (ImageView) convertView.findViewById(R.id.method_select_icon);

			// This only sets the initial visibility; the switch below sets it again on every bind.
			if (!showRadioButtons){
				vh.radio.setVisibility(View.GONE);
			}
			else{
				vh.radio.setVisibility(View.VISIBLE);
			}
			
			// The inflate call passes no parent, so layout params are supplied here to make the
			// row fill the width.
			convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			convertView.setTag(vh);
		}
		else
		{
			vh = (ViewHolder) convertView.getTag();
		}
		
		// Checked state is reset on every bind so a recycled row does not keep an earlier row's
		// check.
		vh.radio.setChecked(mSelectedMethod == method.method);
		vh.line1.setText(method.Title);
		
		switch (method.method) {
		case SendingMethod.METHOD_FREE:
			convertView.setEnabled(isFreeEnabled);
			vh.radio.setVisibility(showRadioButtons ? View.VISIBLE : View.GONE);
			vh.line2.setVisibility(View.GONE);
			break;
		// The invite entry never shows a radio and always shows its summary line, even when radio
		// buttons are on.
		case R.string.invite_to_hola:
			vh.radio.setVisibility(View.GONE);
			vh.line2.setText(R.string.invite_method_summary);
			vh.line2.setVisibility(View.VISIBLE);
			break;

		default:
			vh.radio.setVisibility(showRadioButtons ? View.VISIBLE : View.GONE);
			vh.line2.setVisibility(View.GONE);
			break;
		}
		
		// This final call overrides the setEnabled inside the switch, so the row's enabled state
		// always matches isEnabled.
		convertView.setEnabled(isEnabled(position));
		vh.icon.setImageResource(method.drawable);
		
		return convertView;
	}

	private class ViewHolder
	{
		TextView line1;
		TextView line2;
		RadioButton radio;
		ImageView icon;
	}

	
}
