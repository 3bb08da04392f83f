/*
 * Static helpers shared across the client: soft-keyboard control, package and connectivity
 * queries, starting services and activities with a toast when no handler exists, null-tolerant
 * equality checks for strings, numbers, arrays and lists, batched content-provider deletes, and
 * small persistence routines for preference lists and serialized objects. The class holds no
 * mutable state, only constants. One of them is the separator that saveIntListPrefs writes and
 * readIntArrayPrefs splits on, so those two must keep using the same one. Several helpers branch
 * on DeviceUtils or Build.VERSION checks to pick an API the running platform supports.
 */
package com.talvaren.client.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.PagerTabStrip;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.talvaren.client.R;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.ui.fragment.HolaListFragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class Utils {

	/*
	 * Used for debugging only
	 */
	private static final String TAG	= "Utils";
	/*
	 * Common fields
	 */
	private static final String listSeparator = "|";
	/**
	 * Zero-length typed array handed to List.toArray in split so the result is a String[]; toArray
	 * allocates a new array of the right size when this one is too small.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Label attached to the ClipData on Honeycomb and later; the older clipboard API takes no
	 * label.
	 */
	private static final CharSequence CLIPBOARD_LABEL = "HOLA SMS Clipboard";

	/**
	 * Does nothing for a null activity or when no view has focus, since the window token comes
	 * from the focused view.
	 */
	public static void hideSoftKeyboard(Activity activity){
		if (activity != null) {
			// Hide the keyboard
			InputMethodManager inputManager = (InputMethodManager)
					activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Check whether the keyboard was previously visible
			if (inputManager != null 
					&& activity.getCurrentFocus() != null) {
				// Two hide requests with different flags are made in turn on the same window
				// token, each applying its own flag's conditions.
				inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	}

	/**
	 * Toggles rather than forces the keyboard, so calling it while the keyboard is already shown
	 * can hide it.
	 */
	public static void showSoftKeyboard(Activity activity){
		if (activity != null) {
			// Show the keyboard.
			InputMethodManager inputManager = (InputMethodManager)
					activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Returns the application's version as a string.
	 */
	public static String getAppVersionName(Context ctx) {
		// Stays null if the package manager cannot find this app's own package name; the exception
		// is only printed.
		String version = null;
		try {
			PackageInfo pInfo =
					ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
							0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Returns the application's version as an integer.
	 */
	public static int getAppVersionCode(Context ctx) {
		// -1 is returned when the package lookup fails, so callers can tell it from a real version
		// code.
		int version = -1;
		try {
			PackageInfo pInfo =
					ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
							0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * False when there is no connectivity service or no active network; a connecting network
	 * counts as online, so true does not guarantee a usable connection yet.
	 */
	public static boolean isOnline(Context ctx){
		ConnectivityManager cm = (ConnectivityManager) 
				ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null) {
				return netInfo.isConnectedOrConnecting();
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	public static int getScrollBarSize(View v, int defaultSize) {
		// Before Jelly Bean View.getScrollBarSize is not available, so the caller's default is
		// used.
		return DeviceUtils.hasJellyBean() ? v.getScrollBarSize() : defaultSize; 
	}

	/**
	 * Matches by fully qualified class name against every running service the ActivityManager
	 * reports; Integer.MAX_VALUE asks for no cap on the list size.
	 */
	public static boolean isServiceRunning(Context context, Class<?> cls) {
		String className = cls.getName();
		ActivityManager manager = (ActivityManager) 
				context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : 
			manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static Boolean startService(Context context, Class<?> cls) {
		// Convenience overload that starts the service without extras.
		return startService(context, cls, null);
	}

	/**
	 * This method returns whether the service was actually started
	 */
	public static Boolean startService(Context context, Class<?> cls, Bundle bundle) {
		String className = cls.getName();
		// Start only if not already running
		if (!isServiceRunning(context, cls)) {
			// Extras are attached only when a bundle is given; when the service is already running
			// this whole path is skipped, so the bundle never reaches it.
			Intent svc = new Intent(context, cls);
			if (bundle != null)
				svc.putExtras(bundle);
			context.startService(svc);
			// True here means a start was requested, not that the service has finished starting.
			return true;
		} 
		// Already running
		return false;
	}

	/**
	 * Applies the app's pager title, background and indicator colours from resources to the strip.
	 */
	public static void initPagerTabStrip(
			Context context, PagerTabStrip strip) {
		strip.setTextColor(
				context.getResources().
				getColor(R.color.pager_title));
		strip.setBackgroundColor(
				context.getResources().
				getColor(R.color.pager_background));
		strip.setTabIndicatorColor(
				context.getResources().
				getColor(R.color.pager_indicator));
	}

	/**
	 * Null-tolerant string equality: two nulls are equal, exactly one null is unequal, otherwise
	 * String.equals decides; e.g. (null, "a") falls through both branches and returns the initial
	 * false.
	 */
	public static boolean compare(String a, String b) {
		boolean result = false;
		if (a == null && b == null)
			result = true;		
		else if (a != null || b == null) {
			if (a != null && b != null)
				return a.equals(b);
		}
		return result;
	}

	/**
	 * Arrays are equal when both are null, or both have the same length and each pair matches
	 * under the null-tolerant string compare; so {"a", null} equals {"a", null} but not {"a"}.
	 */
	public static boolean compare(String[] a, String[] b) {
		if (a != null || b != null) {
			if (a == null && b != null)
				return false;
			else if (a != null && b == null)
				return false;
			else {
				int aSize = a.length;
				int bSize = b.length;
				if (aSize != bSize)
					return false;
				else {
					for (int i = 0; i < aSize; i++)
						if (!compare(a[i], b[i]))
							return false;
					return true;
				}
			}
		} else 
			return true;
	}

	/**
	 * initLoader on an existing ID keeps the old loader and its arguments, so an existing loader
	 * is restarted to pick up the new args while a missing one is created.
	 */
	public static void startLoader(LoaderManager manager, int loaderID,
			Bundle args, LoaderManager.LoaderCallbacks<?> callbacks) {
		if (manager.<Object>getLoader(loaderID) == null) {
			manager.initLoader(loaderID, args, callbacks);
		} else {
			manager.restartLoader(loaderID, args, callbacks);
		}
	}

	/**
	 * Replaces the key listener so only digits and '+' are accepted, and the numeric input type
	 * picks the keyboard shown.
	 */
	public static void forceNumbersOnly(EditText editText) { 
		editText.setKeyListener(new NumberKeyListener() { 
			@Override 
			public int getInputType() { 
				return android.text.InputType.TYPE_CLASS_NUMBER; 
			} 

			@Override 
			protected char[] getAcceptedChars() { 
				return new char[] {'1','2','3','4','5','6','7','8','9','0','+'}; 
			} 
		} );
	}

	/**
	 * Moves the cursor to the end of the current text; a null field is only logged.
	 */
	public static void fixSelection(EditText input) {
		if (input == null)
			Log.e(TAG, "Cannot fix selection of an empty edittext. Make sure it's initialised properly");
		else
			input.setSelection(
					input.getText().length());	
	}

	/**
	 * Returns true once startActivity returns; when no activity handles the intent, or any other
	 * exception occurs, a toast is shown and false is returned instead of propagating.
	 */
	public static boolean openIntent(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.no_supported_application, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			Toast.makeText(context, R.string.no_supported_application, Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * Same fallback as openIntent, but the result goes to the activity's onActivityResult and
	 * nothing is returned to the caller.
	 */
	public static void openIntentForResult(HolaBaseActivity activity,
			Intent intent, int reqCode) {
		try {
			activity.startActivityForResult(intent, reqCode);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(activity, R.string.no_supported_application, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			Toast.makeText(activity, R.string.no_supported_application, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	/**
	 * Launching through the fragment routes the result to the fragment's own onActivityResult; the
	 * host activity is only used as the toast's context.
	 */
	public static void openIntentForResult(HolaListFragment fragmentList,
			Intent intent, int reqCode) {
		Context context = fragmentList.getHolaActivity();
		try {
			fragmentList.startActivityForResult(intent, reqCode);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.no_supported_application, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			Toast.makeText(context, R.string.no_supported_application, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	/**
	 * Same as the list-fragment variant, for a plain HolaFragment.
	 */
	public static void openIntentForResult(HolaFragment fragment,
			Intent intent, int reqCode) {
		Context context = fragment.getHolaActivity();
		try {
			fragment.startActivityForResult(intent, reqCode);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.no_supported_application, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			Toast.makeText(context, R.string.no_supported_application, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the list in iteration order into an array of exactly its size.
	 */
	public static String[] convertListToArray(ArrayList<String> list) {
		int size = list.size();
		String[] array = new String[size];
		int i = 0;
		for (String string : list) {
			array[i] = string;
			i++;
		}
		return array;
	}

	public static String toStringSafely(
			Object object) {
		// Gives the literal text "NULL" for a null object instead of throwing.
		return (object == null) ? "NULL" :
			object.toString();
	}

	/**
	 * Order-sensitive list equality: both null is equal, one null is not, otherwise sizes must
	 * match and each element pair must be equal by equals called on listA's element.
	 */
	public static <T> boolean compareLists(List<T> listA, List<T> listB) {
		if (listA != null && listB == null || (listA == null && listB != null))
			return false;
		else if (listA == null && listB == null)
			return true;
		else {
			int size = listA.size();
			if (size != listB.size())
				return false;
			else {
				for (int i = 0; i < size; ++i)
					if (!(listA.get(i)).equals(listB.get(i)))
						return false;
				return true;
			}
		}
	}
	
	/**
	 * Starts with 900 bind arguments per delete statement; the other overload halves this when
	 * SQLite reports too many variables.
	 */
	public static int massDelete(ContentResolver cr, Uri uri, 
			String column, List<Long> removedIDs) {
		// Default batch size used for the first attempt
		return massDelete(cr, 900, uri, column, removedIDs);
	}

	/**
	 * Deletes the rows whose column value is in removedIDs, splitting them into IN (...)
	 * statements of at most allowedArguments arguments and summing the counts the resolver
	 * returns; values below 200 are raised to 200.
	 */
	public static int massDelete(ContentResolver cr, int allowedArguments, 
			Uri uri, String column, List<Long> removedIDs) {
		if (allowedArguments < 200)
			allowedArguments = 200;
		// If there's nothing to delete
		if (removedIDs == null || 
			removedIDs.isEmpty())
			return 0;
		// Sanity checks
		int sum = removedIDs.size();
		if (sum == 0) 
			return 0;
		// Estimate how many queries will be required
		int numberOfQueries = DatabaseUtils.
				getQueryNumber(sum);
		// Prepare a list of queries
		List< List<String> > ids = 
			new ArrayList< List<String> >(numberOfQueries);
		// Prepare the first query
		ids.add(new ArrayList<String>());
		// Iterate every ID, and split the delete operation
		int j = 0, capacity = 0;
		// Worked example: 2000 IDs at 900 per batch run two full deletes inside the loop, after
		// the 900th and 1800th ID, leaving 200 IDs in batch j = 2 for the final delete below.
		int deleteResult = 0;
		try {
			for (int i = 0; i < sum; ++i) {
				// Add another item to the current query
				ids.get(j).add(
						String.valueOf(
								removedIDs.get(i)));
				++capacity;
				// Once the current batch is full, delete it
				if (capacity >= allowedArguments) {
					// getSelection builds the placeholder list for exactly capacity arguments, and
					// toSelectionArguments turns the batch's strings into the matching argument
					// array.
					String selection = column + " IN " + 
							DatabaseUtils.
							getSelection(capacity);
					String[] selectionArgs = DatabaseUtils.
							toSelectionArguments(ids.get(j));

					deleteResult += cr.delete(
							uri, selection, selectionArgs);
					// Start a new batch
					ids.add(new ArrayList<String>());
					// Reset capacity
					capacity = 0;
					// j indexes the batch now being filled; the empty list added just before keeps
					// ids.get(j) valid for the next ID.
					++j;
				}
			}
			// Run the remaining items (if any left)
			if (j < numberOfQueries) {
				// The leftover batch is sent only while j is below the estimate from
				// DatabaseUtils.getQueryNumber, and its placeholders are sized from the batch's
				// actual length.
				String selection = column + " IN " + DatabaseUtils.
						getSelection(ids.get(j).size());
				String[] selectionArgs = DatabaseUtils.
						toSelectionArguments(ids.get(j));
				deleteResult += cr.delete(
						uri, selection, selectionArgs);
			}
		} 
		// Repeat with lower capacity in case of error
		catch (SQLiteException e) {
			// Only SQLite's "too many SQL variables" error leads to a retry: the whole removedIDs
			// list is passed again with half the batch size and the recursive count is added to
			// what was already deleted; other SQLite errors are printed and rethrown.
			String errorMessage = e.getMessage();
			if (!TextUtils.isEmpty(errorMessage) && 
					errorMessage.contains("too many SQL variables")) {
				allowedArguments = allowedArguments / 2;
				deleteResult += massDelete(cr, allowedArguments, uri, column, removedIDs);
			}
			else {
				e.printStackTrace();
				throw e;
			}
		} catch (Throwable t) {
			throw t;
		}
		return deleteResult;
	}

	public static boolean isEmpty(Long longObject) {
		// Treats both null and zero as empty.
		if (longObject == null || 
				longObject.equals(Long.valueOf(0)))
			return true;
		else
			return false;
	}

	public static <T> List<T> toArrayList(T item) {
		// Wraps one item, which may be null, in a new mutable list of capacity 1.
		List<T> result = new ArrayList<T>(1);
		result.add(item);
		return result;
	}

	public static <T> T as(Class<T> type,
			Object o) {
		// Checked cast: returns o as T when it is an instance of type, otherwise null; a null o
		// gives null because isInstance(null) is false.
		return type.isInstance(o) ? type.cast(o) : 
			null;
	}

	public static String capitalize(String s) {
		return capitalize(s, false);
	}

	public static String capitalize(String s, 
			boolean lowerCaseRest) {
		// Upper-cases the first character and optionally lower-cases the rest, both with Locale.US
		// so results don't vary with the device locale; e.g. "hELLO" gives "HELLO", or "Hello"
		// with lowerCaseRest. An empty string is returned unchanged.
		return s.length() == 0? s : 
			s.substring(0,1).toUpperCase(Locale.US) + 
			(lowerCaseRest ? 
					s.substring(1).toLowerCase(Locale.US) : 
						s.substring(1));
	}

	@SuppressLint("NewApi")
	public static void copyToClipboard(Context context, String 
			stringYouExtracted) {
		// Honeycomb added android.content.ClipboardManager with ClipData; older devices get the
		// text-only android.text.ClipboardManager from the same service name.
		if (DeviceUtils.hasHoneycomb()) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(CLIPBOARD_LABEL, stringYouExtracted);
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(stringYouExtracted);
		}
	}

	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		// Reads the platform's own navigation_bar_height dimen by name; getIdentifier returns 0
		// when no such resource exists, and 0 pixels is returned then. This is the resource value,
		// not whether a bar is shown.
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (resourceId > 0)
			return resources.getDimensionPixelSize(resourceId);
		else
			return 0;
	}

	public static int getNavigationBarWidth(Context context) {
		Resources resources = context.getResources();
		// Same lookup for navigation_bar_width, again 0 when the dimen is absent.
		int resourceId = resources.getIdentifier("navigation_bar_width", 
				"dimen", "android");
		if (resourceId > 0)
			return resources.getDimensionPixelSize(resourceId);
		else
			return 0;
	}

	public static int getStatusBarHeight(Activity obj) { 
		Rect frame= new Rect();
		Window window = obj.getWindow(); 
		// The top edge of the decor view's visible display frame is the number of pixels covered
		// above the window's visible area.
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}
	
	public static boolean isInLandscape(Context context) {
		return context.getResources().
			getConfiguration().orientation 
			== Configuration.ORIENTATION_LANDSCAPE;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getBitmapSize(Bitmap picture) {
		// getByteCount exists from API 12; earlier, row bytes times height gives the same figure.
		return Build.VERSION.SDK_INT < 12 ? 
				picture.getRowBytes() * picture.getHeight() :
					picture.getByteCount();	
	}

	public static void saveIntListPrefs(String key,
			Context context, List<Integer> preferences) {
		// Stores the integers as one string, each followed by the separator, e.g. [3, 7] becomes
		// "3|7|" and an empty list stores ""; commit writes synchronously and its result is
		// ignored.
		String result = "";
		for (Integer preference : preferences)
			result += preference + listSeparator;
		// Save
		SharedPreferences pref = 
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, result);
		editor.commit();
	}

	public static ArrayList<Integer> readIntArrayPrefs(String key , Context context) 
			throws NumberFormatException {
		// A null context is rejected up front with a NullPointerException carrying a message.
		if (context == null)
			throw new NullPointerException("Argument [context] cannot be NULL.");
		else {
			SharedPreferences pref = 
					PreferenceManager.
					getDefaultSharedPreferences(context);
			String s = pref.getString(key, "");
			// StringTokenizer skips empty tokens, so the trailing separator adds nothing and
			// "3|7|" reads back as [3, 7]; a missing key yields an empty list, and a non-numeric
			// token makes Integer.valueOf throw NumberFormatException.
			StringTokenizer st = 
					new StringTokenizer(s, listSeparator);
			ArrayList<Integer> result = 
					new ArrayList<Integer>();
			while(st.hasMoreTokens())
				result.add(Integer.valueOf(st.nextToken()));
			return result;
		}
	}


	public static <T> boolean isEmpty(List<T> values) {
		// Null counts as empty.
		return values == null ? true :
			values.isEmpty();
	}

	public static boolean saveObjectToFile(Context context, 
			String fileName, Object object) {
		// Writes the object with Java serialization into a private app file, replacing earlier
		// content; returns false if opening or writing throws, e.g. when the object graph holds
		// something not Serializable.
		FileOutputStream fileOutputstream;
		boolean success = true;
		ObjectOutputStream objectOutputStream = null;
		try {

			fileOutputstream = context.
					openFileOutput(fileName, Context.MODE_PRIVATE);

			objectOutputStream = new ObjectOutputStream(
					fileOutputstream);
			objectOutputStream.writeObject(object);

		} catch (Exception ex) {
			// On failure the stream is flushed and closed here and again in finally; any exception
			// from the second attempt is swallowed by its empty catch.
			success = false;
			if (objectOutputStream != null) {
				try {
					objectOutputStream.flush();
					objectOutputStream.close();
				} catch (Exception ioex) {
				}
			}
		} finally {
			try {
				if (objectOutputStream != null) {
					objectOutputStream.flush();
					objectOutputStream.close();
				}
			} catch (Exception ioex2) {
			}
		}
		return success;
	}

	public static Object getObjectFromFile(Context context, 
			String filename) {
		// Reads back one object written by saveObjectToFile; a missing file or any read or class
		// failure yields null, which callers cannot tell apart from a stored null.
		Object savedObj = null;
		FileInputStream fis = null;
		try {
			fis = 
					context.openFileInput(filename);
			ObjectInputStream ois = new ObjectInputStream(fis);
			savedObj = ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		} finally {
			// Closes the file stream even when reading fails part-way; on success it was already
			// closed through the object stream.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ioex) {
				}
			}
		}
		return savedObj;
	}

	public static boolean compare(boolean a, boolean b) {
		// True when both flags have the same value.
		return a && b 
				|| 
				!a && !b;
	}

	public static Spanned convertToBoldSpannable(String fullLine, String bold) {
		// Bolds only the first occurrence of bold in fullLine; when either string is empty or bold
		// is not found the text gets no span, e.g. ("say hi now", "hi") bolds characters 4 to 6.
		Spannable sb;
		if (!TextUtils.isEmpty(fullLine) && !TextUtils.isEmpty(bold)) {
			sb = new SpannableString(fullLine);
			int start = fullLine.indexOf(bold);
			int end = start + bold.length();
			// Only embolden when the text was actually found
			if (start >= 0 && end > start)
				sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		} else {
			sb = new SpannableString(fullLine);
		}
		return sb;
	}

	public static long getGreatestValue(long a, long b) {
		return (a > b) ? a : b;
	}

	public static <T> boolean compare(List<T> listA, List<T> listB) {
		// For more than one item the lists are compared as sets: sizes must match and each must
		// contain all of the other, so [a, b] equals [b, a] and [a, a, b] also equals [a, b, b]. A
		// null list throws NullPointerException at size().
		int sizeA = listA.size();
		int sizeB = listB.size();
		if (sizeA != sizeB)
			return false;
		else if (sizeA == 0)
			// Both are empty
			return true;
		else if (sizeA == 1)
			// Both have only one similar item.
			// Return true if similar, else false
			return listA.get(0).equals(listB.get(0));
		else
			return listA.containsAll(listB) && 
					listB.containsAll(listA);
	}

	public static int sum(int[] pixuls) {
		int size = pixuls.length;
		// Adds up all elements with int arithmetic, so a large total wraps around; an empty array
		// gives 0.
		int sum = 0;
		for (int i = 0; i < size; ++i)
			sum += pixuls[i];
		return sum;
	}

	public static boolean compare(Integer intA, 
			Integer intB) {
		// Same null-tolerant scheme as the string compare: both null equal, one null unequal, else
		// Integer.equals.
		boolean result = false;
		if (intA == null && intB == null)
			result = true;		
		else if (intA != null || intB == null) {
			if (intA != null && intB != null)
				return intA.equals(intB);
		}
		return result;
	}

	public static boolean compareAddresses(String addressA, 
			String addressB) {
		// Addresses match only when both are phone numbers that PhoneNumberUtils.compare accepts
		// as the same, or both are non-numbers with identical text; a number never matches a
		// non-number.
		boolean aIsNumber = 
				TelephonyWrapper.Mms.isPhoneNumber(addressA);
		boolean bIsNumber = 
				TelephonyWrapper.Mms.isPhoneNumber(addressB);
		if (Utils.compare(aIsNumber, bIsNumber)) {
			if (aIsNumber & bIsNumber && 
					PhoneNumberUtils.compare(addressA, addressB))
				return true;
			else if (!aIsNumber)
				return addressA.equals(addressB);
			else
				return false;
		} else
			return false;
	}

	public static boolean compare(Long intA, 
			Long intB) {
		// Long version of the null-tolerant compare.
		boolean result = false;
		if (intA == null && intB == null)
			result = true;		
		else if (intA != null || intB == null) {
			if (intA != null && intB != null)
				return intA.equals(intB);
		}
		return result;
	}

	public static String[] split(String string, String regularExpression) {
		// Splits by regular expression and drops every empty piece, including a leading one that
		// String.split keeps; e.g. ",a,,b," with "," gives ["a", "b"].
		List<String> list = new ArrayList<String>(Arrays.asList(
				string.split(regularExpression)));
		list.removeAll(Arrays.asList(""));
		return list.toArray(EMPTY_STRING_ARRAY);
	}
}
