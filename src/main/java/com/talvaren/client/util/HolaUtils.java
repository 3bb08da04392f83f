/*
 * Static helpers for a messaging client. They check connectivity and open network settings,
 * normalize and validate phone numbers, and decorate contact images and names with an indicator
 * icon. They also keep several collections as serialized objects in app-private files:
 * offline-deleted server IDs, unread server IDs, contacts, groups and registered numbers. Each
 * update reads the whole stored collection, changes it in memory and rewrites the whole file.
 * Logout and kick paths combine preference clearing, database wiping, file clearing and local
 * broadcasts in a fixed order.
 */
package com.talvaren.client.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.talvaren.client.BugsenseTracking;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.contacts.ContactItem;
import com.talvaren.client.contacts.GroupItem;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.push.HolaPush;
import com.talvaren.client.service.UnsyncService;
import com.talvaren.client.telephony.TelephonyWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HolaUtils
{
	/**
	 * Names of the app-private files that hold serialized contacts, groups and registered numbers;
	 * clearAllFiles overwrites each of them with a serialized null.
	 */
	private static final String FILE_CONTACTS = "uploadedContacts.dat";
	private static final String FILE_GROUPS = "uploadedGroups.dat";
	private static final String FILE_REGISTERED_NUMBERS = "registerednumbers.dat";
	private static final String TAG = HolaUtils.class.getSimpleName();
	
	/**
	 * Default number of trailing digits that getLastdigits keeps when numbers are compared.
	 */
	public final static int LAST_DIGIT_COMPARISON = 7;
	/**
	 * This cache hold the server IDs of unread messages
	 */
	public final static String CACHE_UNREAD_SERVERIDS = "unread_serverids.dat";
	
	/**
	 * Creates a dialog prompting to open network settings.
	 */
	public static AlertDialog dialogNetworkprompt(final Context context) {
		// The dialog has only a positive button, and it is created but not shown, so the caller
		// must call show() on it.
		AlertDialog network = new AlertDialog.Builder(context)
				.setTitle(R.string.no_data_connection)
				.setMessage(R.string.data_connection_required)
				.setPositiveButton(R.string.settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								openNetworkSettings(context);
							}
						}).create();
		return network;
	}
	
	public static void openNetworkSettings(Context context) {
		// From Honeycomb on, the general settings screen opens; older releases get the wireless
		// settings screen instead.
		if (DeviceUtils.hasHoneycomb()) {
			context.startActivity(new Intent(Settings.ACTION_SETTINGS));
		} else {
			context.startActivity(new Intent(
					Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
	
	/**
	 * Gets the iso country code of the SIM
	 * 
	 * @return the code, or null if it could not be read
	 */
	public static String getSimCountryIso(Context context) {
		String isoCode = null;
		// Any failure, including a missing telephony service that makes the cast result null, is
		// printed and leaves the result null.
		try {
			TelephonyManager manager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			isoCode = manager.getSimCountryIso();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isoCode;
	}
	
	public static List<Long> getOfflineDeletedServerIDs(Context context) {
		// readListFile returns null for a missing, unreadable or null-holding file; that null is
		// replaced with an empty mutable list so callers can add or remove elements directly.
		List<Long> deletedSMS = readListFile(context, "deletedSMS.dat");
		if (deletedSMS == null) {
			deletedSMS = new ArrayList<Long>();
		}
		return deletedSMS;
	}
	
	/**
	 * Deserializes one whole List from an app-private file. Every failure, such as a missing file
	 * or a corrupt stream, yields null, as does a stored null. The cast is unchecked, so a wrong
	 * element type shows up only when the elements are used.
	 */
	public static <T> List<T> readListFile(Context context, String FILENAME) {
		List<T> deletedSMS = null;
		ObjectInputStream osr = null;
		try {
			FileInputStream fIn = null;
			fIn = context.openFileInput(FILENAME);
			osr = new ObjectInputStream(fIn);
			@SuppressWarnings("unchecked")
			List<T> mList = (List<T>) osr.readObject();
			deletedSMS = mList;
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			// Closing the object stream also closes the file stream it wraps.
			try {
				if (osr != null) {
					osr.close();
				}
			} catch (IOException e) {
			}
		}
		return deletedSMS;
	}
	
	public static boolean removeOfflineDeletedServerIDs(Context context,
			List<Long> savedOfflineIDs) {
		List<Long> deletedOfflineIDs = getOfflineDeletedServerIDs(context);
		// removeAll drops every occurrence of each saved ID; for example [5, 7, 5] minus [5]
		// leaves [7].
		deletedOfflineIDs.removeAll(savedOfflineIDs);
		return saveOfflineDeletedServerIDs(context, deletedOfflineIDs);
	}
	
	public static boolean addOfflineDeletedServerIDs(Context context,
			Long serverID) {
		// The single ID is wrapped in a list so that both overloads share one read, append and
		// rewrite path.
		List<Long> serverIDs = new ArrayList<Long>(1);
		serverIDs.add(serverID);
		return addOfflineDeletedServerIDs(context, serverIDs);
	}
	
	public static boolean addOfflineDeletedServerIDs(Context context,
			List<Long> serverIDs) {
		List<Long> deletedOfflineIDs = getOfflineDeletedServerIDs(context);
		// Duplicates are kept, so adding 7 to a stored [7] writes [7, 7].
		deletedOfflineIDs.addAll(serverIDs);
		return saveOfflineDeletedServerIDs(context, deletedOfflineIDs);
	}
	
	public static boolean saveOfflineDeletedServerIDs(Context context,
			List<Long> serverIDs) {
		// A null list is written as a serialized null, which getOfflineDeletedServerIDs later
		// reads back as an empty list.
		return writeListFile(context, "deletedSMS.dat", serverIDs);
	}
	
	/**
	 * WARNING, BLOCKING, DO FROM ASYNC
	 */
	public static boolean addOfflineDeletedSMS(Context context,
			List<Long> serverIDs) {
		// This is the same read, append and full rewrite as addOfflineDeletedServerIDs, with all
		// file I/O on the calling thread.
		List<Long> deletedOfflineIDs = getOfflineDeletedServerIDs(context);
		deletedOfflineIDs.addAll(serverIDs);
		return saveOfflineDeletedServerIDs(context, deletedOfflineIDs);
	}
	
	/**
	 * Clears sensitive preferences, databases and saved files on a background
	 * thread
	 */
	public static void clearAllSensitiveData(final Context context) {
		// The wipe runs on a new thread and this method returns at once, so data may still exist
		// right after the call.
		Thread clearData = new Thread(new Runnable() {
			@Override
			public void run() {
				Prefs.clearSensitivePreferences(context);
				// lets wipe it
				Prefs.setAutoSyncPerform(context, false);
				// Preferences are cleared first, then the databases, then the saved files.
				HolaDBHelper helper = HolaDBHelper.getHelper(context);
				helper.clearAllDatabases();
				clearAllFiles(context);
			}
		}, "clearSensitivedata.thread");
		clearData.start();
	}
	
	/**
	 * helper clears all saved files
	 */
	public static void clearAllFiles(Context context) {
		// Each store is overwritten with a serialized null rather than deleted, and the readers
		// treat that as empty.
		saveOfflineDeletedServerIDs(context, null);
		saveContacts(context, null);
		saveGroups(context, null);
		saveRegisteredNumbers(context, null);
	}
	
	public static String getLastdigits(String number, boolean removeSeparators) {
		return getLastdigits(LAST_DIGIT_COMPARISON, number, removeSeparators);
	}
	
	/**
	 * For example, with lastDigits 7 and separators removed, "+1 (555) 123-4567" becomes
	 * "+15551234567" and then "1234567". A shorter result such as "12345" is returned whole.
	 */
	public static String getLastdigits(int lastDigits, String number,
			boolean removeSeparators) {
		String digits = number;
		if (removeSeparators) {
			digits = PhoneNumberUtils.stripSeparators(digits);
		}
		if (!TextUtils.isEmpty(digits)) {
			int length = digits.length();
			if (length < lastDigits) {
				return digits;
			} else {
				return digits.substring(length - lastDigits);
			}
		}
		// nothing left after stripping: the original address is returned
		return number;
	}
	
	public static boolean isSyncServerAuto(Context context) {
		// The code from getCurrentConnectionType selects which auto-sync preference applies: 0, 1
		// or 2.
		int connection = getCurrentConnectionType(context);
		boolean isAuto = Prefs.getAutoSyncPerform(context, connection);
		return isAuto;
	}
	
	/**
	 * @return 0 when not connected, 1 for WiFi, 2 for mobile data
	 */
	public static int getCurrentConnectionType(Context context) {
		int connectionType = 0;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as connected here.
			if (activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting()) {
				// Connected types other than WiFi and mobile keep the value 0, the same as no
				// connection.
				boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
				if (isWiFi) {
					connectionType = 1;
				} else {
					boolean isMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
					if (isMobile) {
						connectionType = 2;
					}
				}
			}
		}
		return connectionType;
	}
	
	public static void finishQuickReply(Context context) {
		// Sent through LocalBroadcastManager, so only receivers registered in this process for
		// that action get it.
		Intent intent = new Intent("com.talvaren.client.close_quickreply");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Removes all messages that represent the server state
	 * 
	 * @param context
	 * @return false if querying or removing the messages failed
	 */
	public static boolean removeAllHolders(Context context) {
		// Holders are sent-box rows whose address is the fixed "HOLA SMS" marker and whose body
		// equals the localized scheduled placeholder text.
		String selection = TelephonyWrapper.Sms.Sent.ADDRESS + " = ? AND "
				+ TelephonyWrapper.Sms.Sent.BODY + " = ?";
		String[] selectionArgs = { "HOLA SMS",
				context.getString(R.string.scheduled_dummy_message) };
		Cursor holders = null;
		try {
			holders = context.getContentResolver().query(
					TelephonyWrapper.Sms.Sent.CONTENT_URI,
					new String[] { "_id" }, selection, selectionArgs, null);
			if (holders != null) {
				List<Long> holderIDs = new ArrayList<Long>();
				// All matching IDs are gathered first and removed in one call; when nothing
				// matches, the removal is skipped.
				final int colID = holders.getColumnIndex("_id");
				while (holders.moveToNext()) {
					holderIDs.add(holders.getLong(colID));
				}
				if (!holderIDs.isEmpty()) {
					TelephonyWrapper.Sms.removeMessages(context
							.getContentResolver(), holderIDs);
				}
			}
		} catch (Exception ex) {
			// Any exception from the query or the removal gives false. A null cursor still counts
			// as success.
			return false;
		} finally {
			if (holders != null && !holders.isClosed()) {
				holders.close();
			}
		}
		return true;
	}
	
	public static boolean isValidNumber(String number) {
		if (!TextUtils.isEmpty(number)) {
			// Only digits and the characters - + ( ) space [ ] are accepted; "+1 (555) 123"
			// passes, while "555-ABC" fails at 'A'. A null or empty number is invalid.
			for (char ch : number.toCharArray()) {
				if (!Character.isDigit(ch) && ch != '-' && ch != '+'
						&& ch != '(' && ch != ')' && ch != ' ' && ch != '['
						&& ch != ']') {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static List<ContactItem> getPreviousContacts(Context context) {
		// A new mutable list is returned in every case. A missing file, a stored null or any read
		// error gives an empty list.
		List<ContactItem> mList = new ArrayList<ContactItem>();
		ObjectInputStream osr = null;
		try {
			FileInputStream fIn = null;
			fIn = context.openFileInput(FILE_CONTACTS);
			osr = new ObjectInputStream(fIn);
			List<ContactItem> prevList = (List<ContactItem>) osr.readObject();
			if (prevList != null) {
				mList.addAll(prevList);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (osr != null)
					osr.close();
			} catch (IOException e) {
			}
		}
		return mList;
	}
	
	public static boolean saveRegisteredNumbers(Context context,
			Set<String> registered) {
		boolean success = false;
		ObjectOutputStream osw = null;
		try {
			FileOutputStream fOut = context.openFileOutput(
					FILE_REGISTERED_NUMBERS, Context.MODE_PRIVATE);
			osw = new ObjectOutputStream(fOut);
			// The set is serialized as given; a null set stores a serialized null, which
			// getRegisteredNumbers reads back as an empty set.
			osw.writeObject(registered);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (osw != null) {
					// Flushing pushes buffered object data to the file before close. The result is
					// decided before this point, and errors during flush or close are ignored.
					osw.flush();
					osw.close();
				}
			} catch (Exception ex) {
			}
		}
		return success;
	}
	
	@SuppressWarnings("unchecked")
	public static Set<String> getRegisteredNumbers(Context context) {
		// The stored set is copied into a new HashSet, so callers get a mutable set even when the
		// file is missing or holds null.
		Set<String> numbers = new HashSet<String>();
		ObjectInputStream osr = null;
		try {
			FileInputStream fIn = context
					.openFileInput(FILE_REGISTERED_NUMBERS);
			osr = new ObjectInputStream(fIn);
			Set<String> prev = (Set<String>) osr.readObject();
			if (prev != null) {
				numbers.addAll(prev);
			}
		} catch (FileNotFoundException ex) {
		} catch (Exception e) {
		} finally {
			try {
				if (osr != null)
					osr.close();
			} catch (IOException e) {
			}
		}
		return numbers;
	}
	
	public static boolean saveContacts(Context context,
			List<ContactItem> contacts) {
		boolean success = false;
		ObjectOutputStream osw = null;
		try {
			FileOutputStream fOut = context.openFileOutput(FILE_CONTACTS,
					Context.MODE_PRIVATE);
			osw = new ObjectOutputStream(fOut);
			// The whole list replaces the previous file contents, because MODE_PRIVATE output
			// truncates the file.
			osw.writeObject(contacts);
			success = true;
		} catch (Exception e) {
		} finally {
			try {
				if (osw != null) {
					osw.flush();
					osw.close();
				}
			} catch (Exception ex) {
			}
		}
		return success;
	}
	
	public static boolean saveGroups(Context context, List<GroupItem> mgroups) {
		boolean success = false;
		ObjectOutputStream osw = null;
		try {
			FileOutputStream fOut = context.openFileOutput(FILE_GROUPS,
					Context.MODE_PRIVATE);
			osw = new ObjectOutputStream(fOut);
			// As with saveContacts, a null list is written as a serialized null, which
			// getPreviousGroups reads back as an empty list.
			osw.writeObject(mgroups);
			success = true;
		} catch (Exception e) {
		} finally {
			try {
				if (osw != null) {
					osw.flush();
					osw.close();
				}
			} catch (Exception ex) {
			}
		}
		return success;
	}
	
	@SuppressWarnings("unchecked")
	public static List<GroupItem> getPreviousGroups(Context context) {
		List<GroupItem> mList = new ArrayList<GroupItem>();
		ObjectInputStream osr = null;
		try {
			FileInputStream fIn = context.openFileInput(FILE_GROUPS);
			osr = new ObjectInputStream(fIn);
			// A stored null is skipped, which leaves the list empty.
			List<GroupItem> prevList = (List<GroupItem>) osr.readObject();
			if (prevList != null) {
				mList.addAll(prevList);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (osr != null)
					osr.close();
			} catch (IOException e) {
			}
		}
		return mList;
	}
	
	/**
	 * Draws the indicator at the top-right corner of a new bitmap sized like the base image. For
	 * example, a 96-pixel-wide photo with a 24-pixel-wide indicator puts the indicator at x = 72,
	 * y = 0. A null photo falls back to the default contact drawable.
	 */
	public static Bitmap putFreeIndicator(Context context, Bitmap bmp1) {
		if (bmp1 == null) {
			bmp1 = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_contact);
		}
		Bitmap bmp2 = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.free_indicator);
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),
				bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		float x = bmp1.getWidth() - bmp2.getWidth();
		canvas.drawBitmap(bmp2, x, 0, null);
		return bmOverlay;
	}
	
	/**
	 * Add the free indicator to a TextView, specifically the person's name
	 * 
	 * @param context
	 *            The application's context.
	 * @param nameTextView
	 *            The TextView that will be updated with free indicator icon
	 * @param contactString
	 *            The String value of the TextView before calling this function,
	 *            used as a base for appending
	 */
	public static void addHolaIcon(Context context, TextView nameTextView,
			String contactString) {
		final int lengthOfOriginalString = contactString.length();
		
		// Create the new string
		final String appendString = contactString + " _";
		// For "Ann" (length 3), the text is "Ann _" and the span covers index 4 to 5, so the image
		// replaces the underscore.
		final SpannableStringBuilder ssb = new SpannableStringBuilder(
				appendString);
		
		// Create the ImageSpan
		final ImageSpan imageSpan = new ImageSpan(context,
				R.drawable.ic_free_indicator);
		
		// Attach the ImageSpan to the original text by first passing the
		// ImageSpan, then by defining the
		// start and end of the text that should be replaced by the image.
		// +1 is added so that a space remains between the name and the icon.
		ssb.setSpan(imageSpan, lengthOfOriginalString + 1,
				lengthOfOriginalString + 2,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		// Updates the TextView with the ImageSpan
		nameTextView.setText(ssb, TextView.BufferType.SPANNABLE);
	}
	
	public static void refreshUser(Context context) {
		// Everything runs on the calling thread, unlike clearAllSensitiveData. The whole sync
		// preference file is emptied, then the databases, holder messages and saved files are
		// cleared, and the contact upload timestamp is reset to 0.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.talvaren.client.SYNC_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// commit writes synchronously, so the preferences are empty before the databases are
		// touched.
		edit.clear().commit();
		HolaDBHelper helper = HolaDBHelper.getHelper(context);
		helper.clearAllDatabases();
		removeAllHolders(context);
		clearAllFiles(context);
		Prefs.setUploadContactTimestamp(context, 0L);
	}
	
	/**
	 * Replaces the file's content with one serialized list, which may be null. Returns false when
	 * opening or serializing throws.
	 */
	private static boolean writeListFile(Context context, String FILENAME,
			List<Long> list) {
		boolean success = false;
		ObjectOutputStream osw = null;
		try {
			FileOutputStream fOut = context.openFileOutput(FILENAME,
					Context.MODE_PRIVATE);
			osw = new ObjectOutputStream(fOut);
			osw.writeObject(list);
			success = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (osw != null) {
					osw.flush();
					osw.close();
				}
			} catch (Exception ex) {
			}
		}
		return success;
	}
	
	/** User is kicked out from the application due to an error */
	public static void kickUser(Context context, int errorCode) {
		Intent kick = new Intent("com.talvaren.client.FORCE_LOGOUT");
		// An error code of -1 sends the logout broadcast with no reason extra and no cleanup.
		if (errorCode != -1) {
			kick.putExtra("KICKED_REASON", errorCode);
			// Only codes 0 to 5 and 235741554 trigger local cleanup. Any other code is attached as
			// the reason but leaves stored data in place, and code 3 skips the push identifier
			// removal.
			switch (errorCode) {
				case 0 :
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 235741554 :
					if (errorCode != 3) {
						HolaPush.removedPlatformIdentifier(context);
					}
					// The unsync request reads the device ID before preferences are cleared, so
					// this call has to stay ahead of clearSensitivePreferences.
					UnsyncService.startUnsync(context,
							Prefs.getDeviceID(context));
					Prefs.clearSensitivePreferences(context);
					HolaUtils.clearAllSensitiveData(context);
					// The kick reason is written after the synchronous preference clear.
					Prefs.setKickReason(context, errorCode);
					NotificationHandler.cancelAllNotifications(context);
					BugsenseTracking.removeCrashExtraData("userID");
					break;
				default :
					break;
			}
		}
		// The broadcast is sent in every case, including -1 and unlisted codes.
		LocalBroadcastManager.getInstance(context).sendBroadcast(kick);
	}
	
	public static boolean areThereOfflineDeleted(Context context) {
		List<Long> deleted = getOfflineDeletedServerIDs(context);
		return (deleted != null && !deleted.isEmpty());
	}
	
	/**
	 * An exact, case-sensitive match against the same marker address that removeAllHolders uses.
	 */
	public static boolean isTALVAREN(String address) {
		if (address == null) {
			return false;
		}
		return address.equals("HOLA SMS");
	}
	
	public static Set<String> convertNumbersToReverceTrim(
			Set<String> listOfNumbers) {
		Set<String> trimmedNumbers = new HashSet<String>();
		for (String number : listOfNumbers) {
			// toCallerIDMinMatch keeps a reversed run of trailing digits, so numbers that differ
			// only in their prefix collapse into one set entry.
			String trimmed = PhoneNumberUtils.toCallerIDMinMatch(number);
			trimmedNumbers.add(trimmed);
		}
		return trimmedNumbers;
	}
	
	public static boolean getMMSSupport() {
		// MMS support depends only on the platform being KitKat or later.
		return DeviceUtils.hasKitKat();
	}
	
	public static List<Long> getUnreadIDs(Context context) {
		// Unlike getOfflineDeletedServerIDs, this returns null when the cache is missing,
		// unreadable or holds null.
		return readListFile(context, HolaUtils.CACHE_UNREAD_SERVERIDS);
	}
	
	public static void clearAllUnreadIDs(Context context) {
		// Writes a serialized null, which getUnreadIDs then returns as null.
		writeListFile(context, CACHE_UNREAD_SERVERIDS, null);
	}
	
	public static void addToUnreadIDs(Context context, List<Long> newIDs) {
		List<Long> allIDs = getUnreadIDs(context);
		if (allIDs == null) {
			// With no cache, the caller's own list is written as is; otherwise the new IDs are
			// appended, duplicates included.
			allIDs = newIDs;
		} else {
			allIDs.addAll(newIDs);
		}
		HolaUtils.writeListFile(context, CACHE_UNREAD_SERVERIDS, allIDs);
	}
	
	public static boolean removeUnreadMessages(Context context,
			List<Long> serverIDs) {
		List<Long> mList = readListFile(context,
				HolaUtils.CACHE_UNREAD_SERVERIDS);
		if (mList == null) {
			// With no cache there is nothing to remove, so success is reported without writing.
			return true;
		}
		mList.removeAll(serverIDs);
		return writeListFile(context, CACHE_UNREAD_SERVERIDS, mList);
	}
	
}
