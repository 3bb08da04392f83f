/*
 * A list adapter that shows one or two named columns of a cursor as text in the platform's
 * two-line list item. Column indexes are looked up each time a cursor is installed through
 * swapCursor or changeCursor and cached in fields that bindView reads for every row. Both
 * constructors start without a cursor, so one must come through those methods before any rows are
 * bound.
 */
package com.talvaren.client.test;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SimpleCursorAdapter extends CursorAdapter {
    private final String mColumn1ToDisplay, mColumn2ToDisplay;
    private final LayoutInflater mInflater;
    /**
     * Only the second index starts at -1, which marks "no second column" so that bindView leaves
     * text2 empty. The first index starts at 0.
     */
    private int mIndex1ToDisplay, mIndex2ToDisplay = -1;

    /**
     * Displays one column
     */
    public SimpleCursorAdapter(Context context, String columnToDisplay) {
        super(context, null, false);
        mInflater = LayoutInflater.from(context);
        mColumn1ToDisplay = columnToDisplay;
        mColumn2ToDisplay = null;
    }

    /**
     * Displays two columns
     */
    public SimpleCursorAdapter(Context context, String firstColumn, String secondColumn) {
        super(context, null, false);
        mInflater = LayoutInflater.from(context);
        mColumn1ToDisplay = firstColumn;
        mColumn2ToDisplay = secondColumn;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor != null) {
            mIndex1ToDisplay = newCursor.getColumnIndexOrThrow(mColumn1ToDisplay);
            if (mColumn2ToDisplay != null)
                mIndex2ToDisplay = newCursor.getColumnIndexOrThrow(mColumn2ToDisplay);
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        if (cursor != null) {
            mIndex1ToDisplay = cursor.getColumnIndexOrThrow(mColumn1ToDisplay);
            if (mColumn2ToDisplay != null)
                mIndex2ToDisplay = cursor.getColumnIndexOrThrow(mColumn2ToDisplay);
        }
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was stored as the view's tag in newView.
        final ViewHolder vh = (ViewHolder) view.getTag();
        vh.text1.setText(cursor.getString(mIndex1ToDisplay));
        if (mIndex2ToDisplay != -1)
            vh.text2.setText(cursor.getString(mIndex2ToDisplay));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final ViewHolder vh = new ViewHolder();
        // Always uses the two-line layout, even in one-column mode, where text2 simply stays
        // empty.
        View view = mInflater.inflate(android.R.layout.simple_list_item_2, null, false);
        vh.text1 = (TextView) view.findViewById(android.R.id.text1);
        vh.text2 = (TextView) view.findViewById(android.R.id.text2);

        view.setTag(vh);
        return view;
    }

    private static class ViewHolder {
        TextView text1, text2;
    }
}
