package com.talvaren.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A conversation's rows from its sources, merged and ordered by date, walked as any cursor.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexedMergedCursorTest {

    @Test
    public void walksTheDateOrderAgainAndFromEitherEnd() {
        MatrixCursor first = new MatrixCursor(new String[] { "date" });
        first.addRow(new Object[] { 30L });
        first.addRow(new Object[] { 10L });
        MatrixCursor second = new MatrixCursor(new String[] { "date" });
        second.addRow(new Object[] { 20L });
        IndexedMergedCursor cursor = new IndexedMergedCursor(new MergeCursor(new Cursor[] { first, second }),
                new IndexedMergedCursor.SortLogic() {
                    @Override
                    public IndexPair createPair(Cursor row) {
                        return new IndexPair(row.getPosition(), row.getLong(0));
                    }
                });
        assertEquals(Arrays.asList(10L, 20L, 30L), dates(cursor));

        // Back before the first row, a second pass sees every row again.
        cursor.moveToPosition(-1);
        assertTrue(cursor.isBeforeFirst());
        assertEquals(Arrays.asList(10L, 20L, 30L), dates(cursor));

        assertTrue(cursor.moveToLast());
        assertTrue(cursor.isLast());
        assertEquals(30L, cursor.getLong(0));
        assertTrue(cursor.moveToFirst());
        assertTrue(cursor.isFirst());
        assertFalse(cursor.moveToPrevious());
        assertEquals(-1, cursor.getPosition());
    }

    private static List<Long> dates(Cursor cursor) {
        List<Long> dates = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            dates.add(cursor.getLong(0));
        }
        return dates;
    }
}
