package com.talvaren.client.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;

/** Utility methods for building DB queries. */
public class DatabaseUtils {
  /** by default, SQLite limits number of sql variables passed as DB parameters to 999 */
  public static final int MAX_DB_ARGUMENTS = 900;

  public static final int LOW_DB_ARGUMENTS = 200;

  /**
   * Builds the "{0} IN ({1})" DB statement from the given column name and the values in the
   * collection
   */
  public static String in(String columnName, Iterable collection) {
    // Values are joined without quotes or bind arguments, so this suits numeric values. For
    // example, _id with 3 and 7 gives "_id IN (3,7)".
    return columnName + " IN (" + TextUtils.join(",", collection) + ")";
  }

  /**
   * Converts a Collection of given type T to a regular String array.
   */
  public static <T> String[] toSelectionArguments(Collection<T> ids) {
    // Arguments keep the collection's iteration order.
    Iterator<T> iter = ids.iterator();
    String lastKey = null;
    String args[] = new String[ids.size()];
    int i = 0;
    while (iter.hasNext()) {
      lastKey = String.valueOf(iter.next());
      args[i++] = lastKey;
    }

    return args;
  }

  public static <T> String[] toSelectionArguments(Object... ids) {
    String args[] = new String[ids.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = String.valueOf(ids[i]);
    }

    return args;
  }

  /**
   * Builds a placeholder list, e.g. 3 gives "(?, ?, ?)" and 0 gives "()".
   */
  public static String getSelection(int length) {
    StringBuilder stat = new StringBuilder();
    for (int i = 0; i < length; i++) {
      stat.append("?");
      if (i != length - 1) {
        stat.append(", ");
      }
    }

    return "(" + stat.toString() + ")";
  }

  /**
   * Executes an UPDATE command on key, according to values
   */
  public static <T> int massUpdate(SQLiteDatabase db, String tableName, String key, ContentValues values,
      Collection<T> keyValues) throws SQLiteException {
    // Build 'IN' statement:
    final String where = key + " IN (" + TextUtils.join(",", keyValues) + ")";

    try {
      // Key values are inlined without quotes and no bind arguments are passed.
      return db.update(tableName, values, where, null);
    } catch (SQLiteException e) {
      throw e;
    }
  }

  /**
   * Returns number of DB queries needed to fit total Amount of data
   */
  public static int getQueryNumber(int total) {
    // Ceiling of total / MAX_DB_ARGUMENTS, e.g. 1800 gives 2, 1801 gives 3, and 0 gives 0.
    int count = total / MAX_DB_ARGUMENTS;
    if (total % MAX_DB_ARGUMENTS > 0) {
      count++;
    }

    return count;
  }
}
