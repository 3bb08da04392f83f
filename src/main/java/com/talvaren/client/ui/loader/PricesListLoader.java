/*
 * Loads the list of country prices on a worker thread, through SimpleCursorLoader.
 */
package com.talvaren.client.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.entity.Country;

/**
 * SMS prices loader
 *
 */
public class PricesListLoader extends SimpleCursorLoader {

    public PricesListLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor data;
        try {
            data = Connector.getCountries(getContext());
        } catch (SoapFaultException e) {
            e.printStackTrace();
            data = new MatrixCursor(Country.getColumnNames());
        }
        return data;
    }
}
