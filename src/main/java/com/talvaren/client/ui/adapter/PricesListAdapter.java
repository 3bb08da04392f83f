/*
 * Binds cursor rows to country name and price lines that cannot be clicked. The superclass is
 * constructed with "name" and supplies the inflater and res. newView inflates each row once and
 * caches its text views in the tag. bindView then builds a Country from the current cursor row and
 * fills those views.
 */
package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.entity.Country;

public class PricesListAdapter extends AlphabetSectionBaseAdapter {

	public PricesListAdapter(Context context) {
		super(context, "name");
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself disabled, so list rows cannot be clicked or selected.
		return false;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// res is inherited from the superclass; the cursor is already positioned on the row being
		// bound.
		final Country item = Country.from(res, cursor);

		final ViewHolder vh = (ViewHolder) view.getTag();

		// setting the values of each view that we got from above
		vh.name.setText(item.name);
		vh.price.setText(item.price);

		view.setTag(vh);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing the parent with attach set to false applies the parent's layout params without
		// adding the view to it.
		final View convertView = getInflater().inflate(R.layout.row_country_price, parent, false);

		final ViewHolder vh = new ViewHolder();
		vh.name = (TextView) convertView.findViewById(R.id.country_name);
		vh.price = (TextView) convertView.findViewById(R.id.country_price);
		convertView.setTag(vh);
		
		return convertView;
	}

	private class ViewHolder {
		TextView name;
		TextView price;
	}
}
