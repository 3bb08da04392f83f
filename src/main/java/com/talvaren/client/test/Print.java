/*
 * Static debugging helpers that write Android framework objects (sparse arrays, maps, intents,
 * bundles, cursors, sets, SMS messages) to logcat, or turn them into strings. Intent printing
 * builds on the bundle and flag printers, and an optional message wraps each section in start and
 * end marker lines. Reflection helpers either log a class's static fields or find the names of
 * static final constants equal to a given int. No mutable state is shared, so the methods can be
 * called in any order.
 */
package com.talvaren.client.test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.talvaren.client.util.DeviceUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class Print {
    @Deprecated
    private static final String OLDTAG = "Print";


    /**
     * Logs each pair by index, which for a SparseIntArray is ascending key order, between start
     * and end lines under the class tag rather than a caller tag.
     */
    public static void print(String label, SparseIntArray array) {
        Log.v(OLDTAG, "Start of printing '" + label + "' -> ");
        final int count = array.size();
        for (int i = 0; i < count; i++)
            Log.v(OLDTAG, "'" + label + "' key [" + array.keyAt(i) + "] \tvalue [" + array.valueAt(i) + "]");
        Log.v(OLDTAG, "End of printing '" + label + "' <- ");
    }

    /**
     * Order follows the map's own entry set; a null map throws NullPointerException from the
     * for-each.
     */
    public static <T, K> void print(String tag, Map<T, K> map) {
        for (Map.Entry<T, K> s : map.entrySet())
            Log.v(tag, "key[" + s.getKey() + "] - value[" + s.getValue() + "]");
    }

    /**
     * The null branch has no separator: str("id", null) gives "idis NULL", while str("id", "abc")
     * gives "id: abc".
     */
    public static String str(String prefix, String displayName) {
        return displayName == null ? prefix + "is NULL" : prefix + ": " + displayName;
    }

    public static void print(String TAG, Intent intent) {
        print(TAG, null, intent);
    }

    /**
     * Any exception thrown while reading the intent is caught and its stack trace printed, so
     * callers never see it. The closing marker is logged only for a non-null intent.
     */
    public static void print(String TAG, @Nullable String message, @Nullable Intent intent) {
        try {
            if (!TextUtils.isEmpty(message))
                Log.v(TAG, "[INTENT] Printing " + message + " START [INTENT]");
            if (intent == null)
                Log.e(TAG, "[INTENT] intent NULL");
            else {
                Log.v(TAG, "action: " + intent.getAction());
                Log.v(TAG, "uri: " + intent.getData());
                Log.v(TAG, "scheme: " + intent.getScheme());
                Log.v(TAG, "type: " + intent.getType());
                Log.v(TAG, "package: " + intent.getPackage());
                Log.v(TAG, "component: " + intent.getComponent());
                // Extras may be null; printBundle then logs "bundle IS NULL" at error level.
                final Bundle b = intent.getExtras();
                printBundle(TAG, message, b);
                printFlags(TAG, message, intent.getFlags());
                Log.v(TAG, "[INTENT] data: " + intent.getDataString());

                if (!TextUtils.isEmpty(message))
                    Log.v(TAG, "[INTENT] END " + message + " END [INTENT]");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a flag word against a table of known activity flags, clearing each matched bit so
     * that whatever is left over can be reported as unrecognised. Example: NEW_TASK | CLEAR_TOP |
     * 0x1 logs both names, leaves 1, and logs "not all flags recognized! Result: 1".
     */
    private static void printFlags(String TAG, @Nullable String message, int flags) {
        if (!TextUtils.isEmpty(message))
            Log.v(TAG, "[FLAGS] Start printing of " + message + " [FLAGS]");
        if (flags != 0) {
            // A SparseArray iterates in ascending key order, so names are logged in order of flag
            // value, not in the order they are put here.
            SparseArray<String> staticFlags = new SparseArray<>();
            staticFlags.put(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, "BROUGHT_TO_FRONT");
            staticFlags.put(Intent.FLAG_ACTIVITY_CLEAR_TOP, "CLEAR_TOP");
            staticFlags.put(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, "CLEAR_WHEN_TASK_RESET");
            staticFlags.put(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, "EXCLUDE_FROM_RECENTS");
            staticFlags.put(Intent.FLAG_ACTIVITY_FORWARD_RESULT, "FORWARD_RESULT");
            staticFlags.put(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, "LAUNCHED_FROM_HISTORY");
            staticFlags.put(Intent.FLAG_ACTIVITY_MULTIPLE_TASK, "MULTIPLE_TASK");
            staticFlags.put(Intent.FLAG_ACTIVITY_NEW_TASK, "NEW_TASK");
            staticFlags.put(Intent.FLAG_ACTIVITY_NO_ANIMATION, "NO_ANIMATION");
            staticFlags.put(Intent.FLAG_ACTIVITY_NO_HISTORY, "NO_HISTORY");
            staticFlags.put(Intent.FLAG_ACTIVITY_NO_USER_ACTION, "NO_USER_ACTION");
            staticFlags.put(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP, "PREVIOUS_IS_TOP");
            staticFlags.put(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, "REORDER_TO_FRONT");
            staticFlags.put(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, "RESET_TASK_IF_NEEDED");
            staticFlags.put(Intent.FLAG_ACTIVITY_SINGLE_TOP, "SINGLE_TOP");
            // When DeviceUtils.hasHoneycomb() returns false these two entries are missing, so
            // their bits stay set and show up in the unrecognised remainder.
            if (DeviceUtils.hasHoneycomb()) {
                staticFlags.put(Intent.FLAG_ACTIVITY_TASK_ON_HOME, "TASK_ON_HOME");
                staticFlags.put(Intent.FLAG_ACTIVITY_CLEAR_TASK, "CLEAR_TASK");
            }
            final int count = staticFlags.size();
            for (int i = 0; i < count; i++) {
                int cflag = staticFlags.keyAt(i);
                if ((flags & cflag) != 0) {
                    // The test above found this bit set, so XOR clears it from the local copy,
                    // leaving only unmatched bits.
                    flags ^= cflag;
                    Log.v(TAG, "flag: " + staticFlags.valueAt(i));
                }
            }
            if (flags != 0)
                Log.v(TAG, "not all flags recognized! Result: " + Integer.toBinaryString(flags));

        } else
            Log.d(TAG, "flags are \"0\"");
        if (!TextUtils.isEmpty(message))
            Log.v(TAG, "[FLAGS] Done printing " + message + " [FLAGS]");
    }

    public static void printBundle(String TAG, Bundle b) {
        printBundle(TAG, null, b);
    }

    /**
     * Keys are copied into a list so each entry gets a running index. Each value is turned into
     * text by string concatenation, so a null value prints as "null".
     */
    public static void printBundle(String TAG, @Nullable String message, @Nullable Bundle b) {
        if (!TextUtils.isEmpty(message))
            Log.v(TAG, "[BUNDLE] Start printing of " + message + " [BUNDLE]");
        if (b != null) {
            final ArrayList<String> keys = new ArrayList<>(b.keySet());
            final int count = keys.size();
            for (int i = 0; i < count; i++) {
                String key = keys.get(i);
                Log.v(TAG, "bundle " + i + ": " + key + " = " + b.get(key));
            }
        } else
            Log.e(TAG, "bundle IS NULL");
        if (!TextUtils.isEmpty(message))
            Log.v(TAG, "[BUNDLE] Done printing " + message + " [BUNDLE]");
    }

    /**
     * Uses the debug level.
     */
    public static void ln(String TAG, String... strings) {
        ln(Log.DEBUG, TAG, strings);
    }

    /**
     * Joins the strings into one message, each followed by a newline, and logs it with a single
     * call. Only ASSERT, DEBUG, ERROR and WARN produce output, and ASSERT is logged at debug
     * level. VERBOSE, INFO or any other value logs nothing, e.g. ln(Log.INFO, "t", "x") is silent.
     */
    public static void ln(int level, String TAG, String... strings) {
        final StringBuilder strBuilder = new StringBuilder();
        for (String line : strings)
            strBuilder.append(line + "\n");
        switch (level) {
            case Log.ASSERT:
            case Log.DEBUG:
                Log.d(TAG, strBuilder.toString());
                break;
            case Log.ERROR:
                Log.e(TAG, strBuilder.toString());
                break;
            case Log.WARN:
                Log.w(TAG, strBuilder.toString());
                break;
        }
    }

    /**
     * Logs every row column by column: values at info level, nulls at error level, and a separator
     * line at warn level after each row. The cursor is not closed, and its position before the
     * call is not kept.
     */
    @SuppressLint("NewApi")
    public static void print(String TAG, Cursor cursor) {
        if (cursor == null)
            Log.d(TAG, "Couldn't print cursor. Cursor was null");
        else {
            final int count = cursor.getColumnCount();
            if (cursor.moveToFirst()) {
                do {
                    for (int columnIndex = 0; columnIndex < count; columnIndex++) {
                        boolean isBlob = false;
                        // Cursor.getType only exists from Honeycomb on, so on older versions blob
                        // columns go through getString like every other column. Blob bytes are
                        // decoded with the platform default charset.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && cursor.getType(columnIndex) == Cursor.FIELD_TYPE_BLOB)
                            isBlob = true;
                        final String column = cursor.getColumnName(columnIndex);
                        if (isBlob) {
                            final byte[] bytes = cursor.getBlob(columnIndex);
                            if (bytes == null)
                                Log.e(TAG, "[" + column + "] NULL");
                            else
                                Log.i(TAG, "[" + column + "] " + new String(bytes, Charset.defaultCharset()));
                        } else {
                            final String value = cursor.getString(columnIndex);
                            if (value == null)
                                Log.e(TAG, "[" + column + "] NULL");
                            else
                                Log.i(TAG, "[" + column + "] " + value);
                        }
                    }
                    Log.w(TAG, "--- New Row ---");
                } while (cursor.moveToNext());
            }
            // Leaves a non-empty cursor on its first row instead of after its last, so the caller
            // can read it again.
            cursor.moveToFirst();
        }
    }

    /**
     * A null map is logged at error level and an empty one at warn level. Only a non-empty map
     * gets one debug line per key and a closing line.
     */
    public static void printTag(String LOGTAG, Map<?, ?> set) {
        if (set == null)
            Log.e(LOGTAG, "Map was null");
        else if (set.isEmpty())
            Log.w(LOGTAG, "Map was empty");
        else {
            for (Object key : set.keySet()) {
                Log.d(LOGTAG, key + " - " + set.get(key));
            }
            Log.d(LOGTAG, "Done printing Map");
        }
    }

    /**
     * String.format uses the default locale, and a format string that does not match the bindings
     * throws out to the caller.
     */
    public static void format(String tag, String message, Object... bindings) {
        Log.d(tag, String.format(message, bindings));
    }

    /**
     * Passes a null message, so no marker lines are written.
     */
    public static void print(String tag, Set<String> items) {
        print(tag, null, items);
    }

    /**
     * A null set throws NullPointerException from the for-each. The marker lines appear only with
     * a non-empty message.
     */
    public static void print(String tag, @Nullable String message, Set<?> items) {
        if (!TextUtils.isEmpty(message))
            Log.v(tag, "Start printing of '" + message + "' ->");
        for (Object k : items)
            Log.v(tag, "[" + k + "]");
        if (!TextUtils.isEmpty(message))
            Log.v(tag, "End printing of '" + message + "' ->");
    }

    /**
     * Same output as printBundle without a message, but at debug rather than verbose level.
     */
    public static void print(String TAG, Bundle bundle) {
        if (bundle != null) {
            final ArrayList<String> keys = new ArrayList<>(bundle.keySet());
            final int count = keys.size();
            for (int i = 0; i < count; i++) {
                String key = keys.get(i);
                Log.d(TAG, "bundle " + i + ": " + key + " = " + bundle.get(key));
            }
        } else {
            Log.e(TAG, "bundle IS NULL");
        }

    }

    /**
     * Example: a bundle holding "a" mapped to 1 gives "[ (a: 1) ]", and null gives "[bundle IS
     * NULL]". Entry order follows the bundle's key set.
     */
    public static String str(Bundle bundle) {
        String result = "[";
        if (bundle != null) {
            final ArrayList<String> keys = new ArrayList<>(bundle.keySet());
            final int count = keys.size();
            for (int i = 0; i < count; i++) {
                String key = keys.get(i);
                result += " (" + key + ": " + bundle.get(key) + ") ";
            }
        } else {
            result += "bundle IS NULL";
        }
        result += "]";
        return result;
    }

    /**
     * A null message logs a warning and returns early. Otherwise six message properties are logged
     * at info level.
     */
    public static void print(String tag, SmsMessage message) {
        if (message == null) {
            Log.w(tag, "Given message was null");
            return;
        }
        Log.i(tag, "DisplayOriginatingAddress: " + message.getDisplayOriginatingAddress());
        Log.i(tag, "DisplayMessageBody: " + message.getDisplayMessageBody());
        Log.i(tag, "ServiceCenterAddress: " + message.getServiceCenterAddress());
        Log.i(tag, "Status: " + message.getStatus());
        Log.i(tag, "Timestamp: " + message.getTimestampMillis());
        Log.i(tag, "MessageClass: " + message.getMessageClass());
    }

    /**
     * Covers every static field declared by the class itself, of any visibility but not inherited
     * ones. Each field is made accessible, read with a null receiver, and then set back to its
     * earlier accessibility. An IllegalAccessException goes to the caller.
     */
    public static void logStaticFields(Class<?> clazz) throws IllegalAccessException {
        for (final Field f : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                final boolean wasAccessible = f.isAccessible();
                f.setAccessible(true);
                Log.i(OLDTAG, "this is debug output of static [" + f.getType() + "] field " + f.getName() + ": " + f.get(null));
                f.setAccessible(wasAccessible);
            }
        }
    }

    /**
     * Reverse lookup from a value to constant names. Static final fields whose type cannot be read
     * as an int throw IllegalArgumentException and are skipped. Example: with static final int A =
     * 3, B = 3, C = 4, the value 3 gives "A\nB", and no match gives "".
     */
    public static String strStaticFinalField(Class<?> clazz, int value) {
        String text = "";
        for (final Field f : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                final boolean wasAccessible = f.isAccessible();
                f.setAccessible(true);
                try {
                    if (f.getInt(null) == value)
                        text += f.getName() + "\n";
                } catch (IllegalAccessException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
                f.setAccessible(wasAccessible);
            }
        }
        // Removes the newline left after the last matched name.
        return text.trim();
    }

    public static String strFileinfo(Context context, String filename) {
        // getFileStreamPath resolves the name inside the app's private files directory.
        // File.length() returns 0 for a file that does not exist, so a missing file reports "0
        // bytes".
        final File file = context.getFileStreamPath(filename);
        return file.getAbsolutePath() + ": " + file.length() + " bytes";
    }

    // Values follow the ConnectivityManager.TYPE_* constants, some of which are hidden API
    public static String getNetworkTypeName(int type) {
        String s;
        // Any number not listed falls back to its decimal string, e.g. 42 gives "42".
        switch (type) {
            case 7:
                s = "BLUETOOTH";
                break;
            case 8:
                s = "DUMMY";
                break;
            case 9:
                s = "ETHERNET";
                break;
            case 0:
                s = "MOBILE";
                break;
            case 12:
                s = "MOBILE_CBS";
                break;
            case 4:
                s = "MOBILE_DUN";
                break;
            case 10:
                s = "MOBILE_FOTA";
                break;
            case 5:
                s = "MOBILE_HIPRI";
                break;
            case 11:
                s = "MOBILE_IMS";
                break;
            case 2:
                s = "MOBILE_MMS";
                break;
            case 3:
                s = "MOBILE_SUPL";
                break;
            case 1:
                s = "WIFI";
                break;
            case 6:
                s = "WIMAX";
                break;
            case 13:
                s = "WIFI_P2P";
                break;
            default:
                s = Integer.toString(type);
                break;
        }
        return s;
    }
}
