/*
 * Carries one country row (id, name, code, dialling prefix, mobile country code, price) between a
 * database cursor and string arrays. from reads a cursor row by column name, while getColumnNames
 * and getCountryRow produce matching header and value arrays in the same order.
 */
package com.talvaren.client.entity;

import android.content.res.Resources;
import android.database.Cursor;

public class Country {

	public Long id;
    public String name;
    public String country_code;
    public String country_prefix;
    public Integer mcc;
    public String price;
    public static final String COL_NAME = "name"; 
    
    private static final String COL_ID = "_id";    
    private static final String COL_COUNTRY_CODE = "country_code";
    private static final String COL_COUNTRY_PREFIX = "country_prefix";
    private static final String COL_MCC = "mcc"; 
    private static final String COL_PRICE = "price"; 
       
    public Country(long id, String name, String country_code,
            String country_prefix, Integer mcc, String price) {
        super();
        this.id = id;
        this.name = name;
        this.country_code = country_code;
        this.country_prefix = country_prefix;
        this.mcc = mcc;
        this.price = price;
    }

    public Country() {
        super();
    }

    @Override
    public String toString() {
        return this.country_code + " " + this.name + " " + this.country_prefix;
    }
    
    /**
     * This order must stay in step with getCountryRow; reordering one without the other misaligns
     * values and columns.
     */
    public static String[] getColumnNames() {
        return new String[] {COL_ID, COL_NAME, COL_COUNTRY_CODE, COL_COUNTRY_PREFIX, COL_MCC, COL_PRICE};
    }
    
    public String[] getCountryRow() {
        return new String[] {String.valueOf(id), name, country_code, country_prefix, String.valueOf(mcc), price};
    }
    
    public static Country from(Resources res, Cursor cursor) {
        // Reads whatever row the cursor currently points at, so the caller must move it to a row
        // first; each column is found by name, so column order in the query does not matter.
        Country item = new Country();
        item.id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        item.name = cursor.getString(cursor.getColumnIndex(COL_NAME));
        item.country_code = cursor.getString(cursor.getColumnIndex(COL_COUNTRY_CODE));
        item.country_prefix = cursor.getString(cursor.getColumnIndex(COL_COUNTRY_PREFIX));
        item.mcc = cursor.getInt(cursor.getColumnIndex(COL_MCC));
        item.price = cursor.getString(cursor.getColumnIndex(COL_PRICE));
        return item;
    }
    
}
