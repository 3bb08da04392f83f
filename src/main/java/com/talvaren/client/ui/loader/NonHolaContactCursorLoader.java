package com.talvaren.client.ui.loader;

import android.content.Context;
import android.net.Uri;

import com.talvaren.client.data.RegisteredNumbersCache;

/**
 * Phone rows of the contacts whose number is not registered (the bulk invite list).
 */
public class NonHolaContactCursorLoader extends HolaContactCursorLoader {

    public NonHolaContactCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected boolean keepNumber(String number) {
        return !RegisteredNumbersCache.getInstance().isRegistered(number);
    }
}
