/*
 * Pairs a selection clause with its argument values for passing to a query.
 */
package com.talvaren.client.entity;

public class SelectionData
{
    public String selection;
    public String[] selectionArgs;
    
    public SelectionData(String _selection, String[] _selectionArgs)
    {
	selection = _selection;
	selectionArgs = _selectionArgs;
    }
}
