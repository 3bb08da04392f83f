package com.talvaren.client.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;

import com.talvaren.client.data.RegisteredNumbersCache;

/**
 * Phone rows of the contacts whose number is registered. The query is CursorLoader's; the rows
 * that fail keepNumber are skipped, with projection and order kept. A change of the registered
 * numbers loads again, as a change of the content does.
 */
public class HolaContactCursorLoader extends CursorLoader
        implements RegisteredNumbersCache.OnRegisteredNumbersListener {

    private final ForceLoadContentObserver mNumbersObserver = new ForceLoadContentObserver();

    public HolaContactCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected void onStartLoading() {
        RegisteredNumbersCache.getInstance().addOnRegisteredChangedListener(this);
        super.onStartLoading();
    }

    @Override
    protected void onReset() {
        super.onReset();
        RegisteredNumbersCache.getInstance().removeOnRegisteredChangedListener(this);
    }

    @Override
    public void onRegisteredNumbersModified() {
        // Called on any thread; the observer's handler brings the change to the main thread.
        mNumbersObserver.dispatchChange(false);
    }

    @Override
    public Cursor loadInBackground() {
        // The query's cursor keeps the content observer and is closed with the wrapper.
        Cursor cursor = super.loadInBackground();
        if (cursor == null) {
            return null;
        }
        int colNumber = cursor.getColumnIndexOrThrow(Phone.NUMBER);
        int[] rows = new int[cursor.getCount()];
        int count = 0;
        while (cursor.moveToNext()) {
            if (keepNumber(cursor.getString(colNumber))) {
                rows[count++] = cursor.getPosition();
            }
        }
        return new FilteredCursor(cursor, rows, count);
    }

    protected boolean keepNumber(String number) {
        return RegisteredNumbersCache.getInstance().isRegistered(number);
    }

    /**
     * Shows only the given rows of the cursor, at positions 0 to count - 1.
     */
    private static class FilteredCursor extends CursorWrapper {
        private final int[] mRows;
        private final int mCount;
        private int mPos = -1;

        FilteredCursor(Cursor cursor, int[] rows, int count) {
            super(cursor);
            mRows = rows;
            mCount = count;
            cursor.moveToPosition(-1);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public int getPosition() {
            return mPos;
        }

        @Override
        public boolean moveToPosition(int position) {
            if (position >= mCount) {
                mPos = mCount;
                getWrappedCursor().moveToPosition(getWrappedCursor().getCount());
                return false;
            }
            if (position < 0) {
                mPos = -1;
                getWrappedCursor().moveToPosition(-1);
                return false;
            }
            mPos = position;
            return getWrappedCursor().moveToPosition(mRows[position]);
        }

        @Override
        public boolean move(int offset) {
            return moveToPosition(mPos + offset);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            return moveToPosition(mCount - 1);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(mPos + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(mPos - 1);
        }

        @Override
        public boolean isFirst() {
            return mCount != 0 && mPos == 0;
        }

        @Override
        public boolean isLast() {
            return mCount != 0 && mPos == mCount - 1;
        }

        @Override
        public boolean isBeforeFirst() {
            return mCount == 0 || mPos == -1;
        }

        @Override
        public boolean isAfterLast() {
            return mCount == 0 || mPos == mCount;
        }
    }
}
