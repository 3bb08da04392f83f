package com.talvaren.client.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvaren.client.entity.Country;

import java.util.ArrayList;

/**
 * Spinner adapter over the countries of the boot screen. A row shows the ISO code and the dial
 * code; the countries carry no name.
 */
public class CountryPrefixAdapter extends ArrayAdapter<Country> {

    public CountryPrefixAdapter(Context context, ArrayList<Country> countries) {
        super(context, android.R.layout.simple_spinner_item, countries);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Replaces the toString() text that ArrayAdapter sets.
     */
    private View bind(int position, View view) {
        final Country country = getItem(position);
        ((TextView) view).setText(country.country_prefix + " " + country.country_code);
        return view;
    }
}
