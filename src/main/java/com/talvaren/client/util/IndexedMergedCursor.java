package com.talvaren.client.util;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MergeCursor;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presents the rows of a MergeCursor in a sorted order. Position p maps to the underlying row
 * stored under key p, and the order comes from sorting the IndexPairs that SortLogic builds.
 */
public class IndexedMergedCursor extends CursorWrapper {
    private static final String TAG = IndexedMergedCursor.class.getSimpleName();
    private static final boolean DEBUG = false;

    private MergeCursor mCursor;
    private int mPos = -1;
    private SparseIntArray mIndex;
    private SortLogic mLogic;

    private IndexedMergedCursor(){
        super(null);
    }

    public IndexedMergedCursor(MergeCursor mergedCursor, SortLogic logic) {
        super(mergedCursor);
        mLogic = logic;
        mCursor = mergedCursor;
        // mLogic must be assigned before this call because buildIndices reads it. Building the
        // index walks the cursor to its end.
        mIndex = buildIndices(mergedCursor);
    }

    private final void checkIndeces(){
        if (mCursor.getCount() != mIndex.size()){
            throw new IllegalArgumentException("Indices must be the same size as the cursors rows");
        }
    }

    private SparseIntArray buildIndices(final MergeCursor cursor){
        final SparseIntArray index = new SparseIntArray();
        final List<IndexPair> pairs = new ArrayList<IndexPair>();
        // This assumes the cursor starts before the first row. Rows already passed are left out of
        // the index.
        while (cursor.moveToNext()){
            pairs.add(mLogic.createPair(cursor));
        }

        // The sort order of IndexPair sets the display order. For example, sorted pairs with
        // indices 2, 0, 1 make position 0 show row 2.
        Collections.sort(pairs);

        int key = 0;
        for(IndexPair pair : pairs){
            // Keys go in ascending from 0 to n-1, which is the order that append expects.
            index.append(key, pair.getIndex());
            key++;
        }

        return index;
    }

    public boolean moveToPosition(int position) {
        int count = getCount();
        // Moving past the end pins mPos to count, so isAfterLast reports true.
        if (position >= count) {
            mPos = count;
            return false;
        }
        int adjPosition;
        // Positions with no key, such as negative ones, pass through unchanged to the merged
        // cursor.
        if (mIndex.indexOfKey(position) < 0)
            adjPosition = position;
        else
            adjPosition = mIndex.get(position);
        boolean r = super.moveToPosition(adjPosition);
        if (r) {
            mPos = position;
        } else {
            // A failed move before the first row pins mPos to -1, so isBeforeFirst reports true;
            // any other failed move leaves mPos unchanged.
            if (position < 0)
                mPos = -1;
            return false;
        }
        return true;
    }

    /**
     * Move the cursor by a relative amount forward or backward from the
     * current position. Positive offsets move forwards, negative offsets move
     * backwards.
     * @param offset the offset to be applied from the current position
     * @return whether the requested move fully succeeded.
     */
    public boolean move(int offset) {
        return moveToPosition(getPosition() + offset);
    }

    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    public int getPosition() {
        return mPos;
    }

    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    public boolean isFirst() {
        return getCount() != 0 && mPos == 0;
    }

    public boolean isLast() {
        return getCount() != 0 && mPos == getCount() - 1;
    }

    public boolean isBeforeFirst() {
        return getCount() == 0 || mPos == -1;
    }

    public final boolean isAfterLast() {
        return getCount() == 0 || mPos == getCount();
    }

    @Override
    public void close() {
        super.close();
        mCursor = null;
    }

    public static interface SortLogic{
        /**
         * @param cursor - row to build pair from
         */
        IndexPair createPair(Cursor cursor);
    }
}
