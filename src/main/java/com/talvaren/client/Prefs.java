/*
 * Keeps the client's account, login, sync and settings values in Android SharedPreferences, with a
 * static reader or writer for each value. It uses several private files: the user file (user ID,
 * session, address, credits, device ID, invite preview), the login file (pending activation
 * request and PIN), a sync file named by a literal string, the unsync file, and the app's default
 * file, which holds the settings screens' values. The class keeps no state: each method opens its
 * file through the passed Context and commits synchronously, and many setters return that commit
 * result. saveUserInfo and clearSensitivePreferences also update the application's logged-in flag,
 * but only after a successful commit.
 */
package com.talvaren.client;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.entity.InvitePreview;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.util.Utils;

/**
 * All members are constants or static methods, so the class is used without an instance; the
 * Context argument decides where every value is read or written.
 */
public class Prefs {

	/**
	 * Account data file; clearSensitivePreferences empties it as a whole, so everything stored
	 * here is lost on logout.
	 */
	public static final String USER_PREFERENCES = "com.talvaren.client.USER_PREFERENCES";

	public static final String DEBUG_PREFERENCES = "com.talvaren.client.DEBUG_PREFERENCES";

	public static final String SETTINGS_PREFERENCES = "com.talvaren.client.SETTINGS_PREFERENCES";

	/**
	 * clearSensitivePreferences never clears this file, so the pending-unsync flag and its owner
	 * survive a logout.
	 */
	public static final String UNSYNC_PREFERENCES = "com.talvaren.client.UNSYNC_PREFERENCES";

	public static final String COUNTRY_PREFIX = "COUNTRY_PREFIX";

	public static final String USER_ID = "USER_ID";

	private static final String SYNC_TIMESTAMP = "com.talvaren.client.sync_timestamp";

	/**
	 * Connection types compared in getAutoSyncPerform; BOTH is WIFI | MOBILE_NETWORK (1 | 2 = 3)
	 * and matches any connection type there.
	 */
	public static final int BOTH = 3;

	public static final int MOBILE_NETWORK = 2;

	public static final int WIFI = 1;

	/**
	 * Logout reasons saved by setKickReason; REASON_NONE (-1) equals the default that
	 * getLogoutReason returns when nothing is stored.
	 */
	public static final int REASON_NEW_API = 0;

	public static final int REASON_BANNEDMSISDN = 1;

	public static final int REASON_NOT_AUTHORIZED = 2;

	public static final int REASON_SWITCH_ENVIRONMENT = 3;

	public static final int REASON_DELETE_ACCOUNT = 4;

	public static final int REASON_DEBUG = 5;

	public static final int REASON_DELETE_DEVICE = 235741554;

	public static final int REASON_NONE = -1;

	public static final String KEY_INVITE_FRIENDS = "invite_friends";

	public static final String KEY_VIBRATE_ENABLED = "sms_vibrate_enabled";

	public static final String KEY_RINGTONE_ENABLED = "sms_ringtone_enabled";

	public static final String KEY_RINGTONE_SELECTED = "ringtone_selected";

	/**
	 * Fallbacks used by getRingtoneEnableSettings and getVibrateEnableSettings when the default
	 * file has no stored value.
	 */
	public static final boolean DEFAULT_RINGTONE = true;

	public static final boolean DEFAULT_VIBRATE = true;

	/**
	 * The stored key string, not the constant's name, is what existing data is saved under.
	 */
	public static final String LOGOUT_REASON = "KICKED_REASON";

	public static final String KEY_SENDING_METHOD_OFFLINE = "sending_method_offline";

	@Deprecated
	public static final String KEY_SENDING_METHOD = "default_sending_method";

	private static final String KEY_METHOD_TALVAREN = "talvaren";

	private static final String KEY_METHOD_SIM = "mobile_carrier";

	static final String KEY_METHOD_HOLAFREE = "hola_free";

	public static final String KEY_SYNC_AUTO = "device_sync_auto";

	/**
	 * The euro balance is stored as a float and the SMS balance as a string; getFormatedBalance
	 * shows the SMS balance whenever one is stored.
	 */
	private static final String CREDITS = "CREDITS";

	private static final String SMSCREDITS = "SMSCREDITS";

	/**
	 * getTermsOfUse and getBuyLink choose between each production constant and its staging
	 * counterpart.
	 */
	private static final String URL_TERMS = "https://app-vendor.example/terms-of-use";

	private static final String URL_STAGING_TERMS = "https://10.0.0.100/~staging/estia/talvaren/web/public/terms-of-use";

	private static final String URL_BUY = "https://app-vendor.example/mobile/login/";

	private static final String URL_STAGING_BUY = "https://10.0.0.100/~staging/estia/talvaren/web/public/mobile/login/";

	private static final String URL_INVITE = "http://app-vendor.example/app";

	private static final String SESSION_ID = "SESSION_ID";

	/**
	 * Read inverted by getShowOnlyVisibleContacts.
	 */
	private static final String PREF_IN_VISIBLE_GROUP = "pref_contacts_in_visible_group";

	private static final String PREF_NOTIFICATION_ALLOW_TOASTS = "pref_notification_allow_toasts";

	private static final String PREF_NOTIFICATION_ALLOW_QUICKREPLY = "pref_notification_allow_quickreply";

	private static final String QUICKREPLY_LOCKSCREEN_SETTING = "QUICKREPLY_LOCKSCREEN_SETTING";

	private static final String KEY_ALLOW_NOTIFICATIONS = "allow_notifications";

	/**
	 * Both date keys live in the sync file, which clearSensitivePreferences empties.
	 */
	private static final String UPDATES_FROM_DATE = "UPDATES_FROM_DATE";

	private static final String CONTACTS_FROM_DATE = "CONTACTS_FROM_DATE";

	private static final String KEY_DISPLAY_OPTIONS = "KEY_DISPLAY_OPTIONS";

	/**
	 * Read from the user file, so any stored update flag is cleared with the rest of that file on
	 * logout.
	 */
	private static final String UPDATE_REQUIRED = "UPDATE_REQUIRED";

	private static final String KEY_IDENTIFIER = "device_pma_identifier";

	/**
	 * Device ID in the user file; getDeviceID returns -1 when it is absent.
	 */
	private static final String KEY_DEVICE_ID = "com.talvaren.client.device_id";

	private static final String KEY_PREVIOUS_SYNC_SUCCESS = "com.talvaren.client.previous_sync_success";

	private static final String SYNC_DISPLAYTIMESTAMP = "com.talvaren.client.sync_display_timestamp";

	private static final String KEY_PENDING_UNSYNC = "com.talvaren.client.pending_unsync";

	private static final String KEY_PENDING_UNSYNC_OWNER = "com.talvaren.client.pending_unsync_owner";

	/**
	 * Written together by setSyncLogging; KEY_DEBUG_NOW holds its now argument and KEY_DEBUG_WHEN
	 * its time argument.
	 */
	private static final String KEY_DEBUG_NOW = "KEY_DEBUG_NOW";

	private static final String KEY_DEBUG_WHEN = "KEY_DEBUG_WHEN";

	private static final String KEY_SYNCHARDSYNC_DATE = "com.talvaren.client.sync_hardsync_timestamp";

	private static final String CONTACT_UPLOAD_TIMESTAMP = "contact_upload_timestamp";

	/**
	 * The three invite-preview keys are written and removed together; a date of zero or more marks
	 * a stored preview.
	 */
	private static final String KEY_PREVIEW_DATE = "com.talvaren.client.preview_date";

	private static final String KEY_PREVIEW_LOCALE = "com.talvaren.client.preview_locale";

	private static final String KEY_PREVIEW_TEXT = "com.talvaren.client.preview_text";

	/**
	 * getSMSCharset returns the literals 1 and 2, which must stay equal to these two codes.
	 */
	public static final int CHARS_AUTOMATIC = 1;

	public static final int CHARS_GSM = 2;

	private static final String TAG = "Prefs";

	// ///////////////////////SERVER ENVIRONTMENT///////////////////////////////

	public static String getTermsOfUse(Context context) {
		// A true result selects the non-staging terms page and false the staging one; getBuyLink
		// below makes the same choice.
		if (DebugConf.getConnectionEnvironment(context)) {
			return URL_TERMS;
		}
		return URL_STAGING_TERMS;
	}

	public static String getBuyLink(Context context) {
		if (DebugConf.getConnectionEnvironment(context)) {
			return URL_BUY;
		}
		return URL_STAGING_BUY;
	}

	public static String getInviteLink() {
		return URL_INVITE;
	}

	public static String getMarketLink(Context context) {
		// Uses the application context's package name, so the market details URI points at this
		// app whatever Context is passed.
		return "market://details?id=" + context.getApplicationContext().getPackageName();
	}

	///////////////////////////////////////////////////////////////////////////////

	public static void init(Context context) {
		// With readAgain false the framework skips loading once it has recorded that defaults were
		// set, and it never overwrites values already stored.
		PreferenceManager.setDefaultValues(context, R.xml.preferences_v2, false);
		PreferenceManager.setDefaultValues(context, R.xml.preferences_messaging_options, false);
		PreferenceManager.setDefaultValues(context, R.xml.preferences_notifications, false);
	}

	/**
	 * Retrieve saved user ID value
	 * 
	 * @param context
	 * @return userID or null
	 */
	public static String getUserID(Context context) {
		// Returns null when no user is saved; isLoggedIn treats null and empty the same way.
		SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		return userPrefs.getString(USER_ID, null);
	}

	/**
	 * Save user ID, session ID and address in shared preferences
	 * 
	 * @param context
	 * @param userID
	 */
	public static void saveUserInfo(Context context, String userID, String session_ID, String address) {
		final SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		editor.putString(USER_ID, userID);
		editor.putString(SESSION_ID, session_ID);
		editor.putString(LoginPrefs.ADDRESS, address);
		// User ID, session and address go into one commit, so either all three are written or none
		// are.
		boolean commit = editor.commit();
		if (commit) {
			// The logged-in flag follows the saved ID only when the commit succeeds: saving an
			// empty or null userID marks the app logged out.
			App.getApplication().setLoggedIn(!TextUtils.isEmpty(userID) ? true : false);
		}
	}

	/**
	 * Retrieve address saved in shared preferences
	 * 
	 * @param context
	 * @return address
	 */
	public static String getUserAddress(Context context) {
		SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		return userPrefs.getString(LoginPrefs.ADDRESS, null);
	}

	/**
	 * Migration method that moves the address stored under the old key to the current key
	 * 
	 * @param context
	 */
	public static void fixUserAddressAfterTwoBase(Context context) {
		final SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		final String previousPrefTag = "ADDRESS";
		// The previous address was kept under "ADDRESS"; the current key is LoginPrefs.ADDRESS
		// ("ADDRESSES").
		final String previousUsername = userPrefs.getString(previousPrefTag, null);

		// save old data
		final Editor editor = userPrefs.edit();
		editor.remove(previousPrefTag);

		// When the old key holds nothing, this put of null removes the current address too.
		editor.putString(LoginPrefs.ADDRESS, previousUsername);
		editor.commit();
	}

	/**
	 * Stores user's country prefix.
	 * 
	 * @param context
	 * @param country_pref
	 */
	public static void saveUserPrefix(Context context, String country_pref) {
		// Empty or null input only logs; any previously stored prefix is left unchanged.
		if (TextUtils.isEmpty(country_pref)) {
			Log.e(TAG, "Input country_pref is null");
		} else {
			SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
			Editor editor = userPrefs.edit();
			editor.putString(COUNTRY_PREFIX, country_pref);
			editor.commit();
		}
	}

	/**
	 * Retrieves Country Prefix.
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserPrefix(Context context) {
		return context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE).getString(COUNTRY_PREFIX, null);
	}

	public static void saveUserCreditsInEuro(Context context, String credits) {

		if (TextUtils.isEmpty(credits)) {
			Log.e(TAG, "Input credits were null");
		} else {
			SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
			Editor editor = userPrefs.edit();
			// Float.valueOf parses the text before anything is written, so "12.50" is stored as
			// 12.5f and non-numeric text throws NumberFormatException with nothing saved.
			editor.putFloat(CREDITS, Float.valueOf(credits));
			editor.commit();
		}
	}

	public static boolean saveUserCreditsInSMS(Context context, String smsCredits) {

		// Stays false for empty input, so the result is true only when a non-empty count was
		// committed.
		boolean commit = false;
		if (TextUtils.isEmpty(smsCredits)) {
			Log.e(TAG, "Input credits were null");
		} else {
			SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
			Editor editor = userPrefs.edit();
			commit = editor.putString(SMSCREDITS, smsCredits).commit();
		}

		return commit;
	}

	private static Float getUserCreditsInEuro(Context context) {
		// Boxes the primitive float, which defaults to 0f when no euro balance was saved.
		return context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE).getFloat(CREDITS, 0f);
	}

	private static String getUserCreditsInSMS(Context context) {
		// Returns "" when absent, which getFormatedBalance treats as no SMS balance.
		return context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE).getString(SMSCREDITS, "");
	}

	public static void clearSensitivePreferences(Context context) {

		// The logged-in flag is cleared only if the user file was emptied; the sync and login
		// files are cleared regardless, while the unsync and default files keep their data.
		if (clearPreferences(context, USER_PREFERENCES)) {
			App.getApplication().setLoggedIn(false);
		}
		clearPreferences(context, "com.talvaren.client.SYNC_PREFERENCES");
		clearPreferences(context, LoginPrefs.LOGIN_PREFERENCES);

	}

	public static boolean clearPreferences(Context context, String fileName) {

		SharedPreferences userPrefs = context.getSharedPreferences(fileName, MODE_PRIVATE);
		Editor clear = userPrefs.edit();
		// Empties every key in the named file and returns whether the commit succeeded.
		return clear.clear().commit();
	}

	public static boolean getQuickReplyLockscreenPreference(Context context) {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when the setting has never been stored.
		return appPrefs.getBoolean(QUICKREPLY_LOCKSCREEN_SETTING, true);
	}

	public static boolean getNewversionRequired(Context context) {
		return context.getSharedPreferences(Prefs.USER_PREFERENCES, MODE_PRIVATE).getBoolean(UPDATE_REQUIRED, false);
	}

	public static void setKickReason(Context context, int reason) {
		// Stored in the default file, which clearSensitivePreferences leaves alone, so the reason
		// is still readable after the logout it explains.
		final SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		Editor editor = userPrefs.edit();
		editor.putInt(LOGOUT_REASON, reason);
		editor.commit();
	}

	public static int getLogoutReason(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(LOGOUT_REASON, -1);
	}

	public static int getRequestedAction(Context context) {
		// -1 is the default when no request was saved; hasPendingRequestAction compares against
		// it.
		return context.getSharedPreferences(LoginPrefs.LOGIN_PREFERENCES, MODE_PRIVATE).getInt(
				LoginPrefs.REQUESTED_ACTION, -1);
	}

	public static String getRequestAddress(Context context) {

		final String[] address = getRequestAddressSplitted(context);
		// Joins ISO and address with no separator, e.g. "XX" and "12345" give "XX12345".
		return address[0] + address[1];
	}

	public static boolean hasPendingRequestAction(Context context) {

		return (getRequestedAction(context) != -1);
	}

	public static String getRequestedPin(Context context) {
		// Returns "" when no PIN is stored; setRequestDetails removes any PIN, so right after a
		// new request this is "".
		return context.getSharedPreferences(LoginPrefs.LOGIN_PREFERENCES, MODE_PRIVATE).getString(
				LoginPrefs.ACTIVATION_PIN, "");
	}

	public static String getSessionID(Context context) {
		SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		return userPrefs.getString(SESSION_ID, null);
	}

	/**
	 * Returns the user preference for local or full GSM Charset
	 * 
	 * @param context
	 * @return integer: CHARS_GSM or CHARS_AUTOMATIC
	 */
	public static int getSMSCharset(Context context) {
		// Falls back to "automatic" when the setting was never stored, giving CHARS_AUTOMATIC.
		String method = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"sms_send_charsets", "automatic");
		return getSMSCharset(method);
	}

	public static int getSMSCharset(String method) {
		// Case-insensitive: "automatic" or "AUTOMATIC" give 1 (CHARS_AUTOMATIC); every other
		// string gives 2 (CHARS_GSM).
		return method.equalsIgnoreCase("automatic") ? 1 : 2;
	}

	/**
	 * @param context
	 * @return the inverse of the stored "contacts in visible group" setting
	 */
	public static boolean getShowOnlyVisibleContacts(Context context) {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored setting is negated: with nothing stored the default true yields false, and a
		// stored false yields true.
		return !appPrefs.getBoolean(PREF_IN_VISIBLE_GROUP, true);
	}

	/**
	 * @param context
	 * @return notifications user choice to display toasts or not.
	 */
	public static boolean getToastPreference(Context context) {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return appPrefs.getBoolean(PREF_NOTIFICATION_ALLOW_TOASTS, true);
	}

	/**
	 * @param context
	 * @return the quick reply setting which is used in every message notification
	 */
	public static boolean getQuickReplyPreference(Context context) {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return appPrefs.getBoolean(PREF_NOTIFICATION_ALLOW_QUICKREPLY, true);
	}

	public static String getFormatedBalance(Context context) {

		// The same replybar_balance pattern is formatted with a String in the SMS branch and a
		// Float in the euro branch, so its placeholder must accept both types or String.format
		// throws.
		final String balance = context.getString(R.string.replybar_balance);

		String smsCount = getUserCreditsInSMS(context);
		String formatedbalance = null;
		if (!TextUtils.isEmpty(smsCount)) {
			// A space and the SMS label follow the formatted count.
			formatedbalance = String.format(balance + " ", smsCount) + context.getString(R.string.sms);
		} else {

			// With no euro value stored this is 0f, so the euro branch then shows a zero balance.
			Float euroCredits = getUserCreditsInEuro(context);

			if (euroCredits != null) {
				formatedbalance = String.format(balance, euroCredits) + context.getString(R.string.euro_sign);
			}
		}
		return formatedbalance;
	}

	/**
	 * ***************************************************LOGIN PREFERENCES
	 ***********************************************************/

	public class LoginPrefs {

		public static final String LOGIN_PREFERENCES = "com.talvaren.client.LOGIN_PREFERENCES";

		public static final String ISO = "ISO";
		public static final String ADDRESS = "ADDRESSES";
		private static final String REQUESTED_ACTION = "ACTION";
		public static final String ACTIVATION_PIN = "ACTIVATION_PIN";
		public static final String LASTPIN_REQUEST_TIMESTAMP = "LAST_PIN_TIMESTAMP";
	}

	/**
	 * @param context
	 * @return notifications user choice to display them or not.
	 */
	public static boolean getNotificationsPreference(Context context) {

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Notifications count as allowed when the setting has never been stored.
		boolean notifications = appPrefs.getBoolean(KEY_ALLOW_NOTIFICATIONS, true);
		return notifications;
	}

	/**
	 * Stores a record.
	 * 
	 * @param context
	 * @return true on successful save, false if Editor reports error.
	 */
	public static boolean setRelationsUpdatedDate(Context context, Long dateUpdated) {

		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		// dateUpdated is unboxed here, so it must not be null.
		editor.putLong(UPDATES_FROM_DATE, dateUpdated);
		return editor.commit();

	}

	public static long getRelationsUpdatedDate(Context context) {

		// -1 means the relations date was never saved.
		return context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE)
				.getLong(UPDATES_FROM_DATE, -1l);
	}

	public static long getLastSuccessfulSyncTimestamp(Context context) {

		// Written only by setLastSyncSuccess(true); 0 means no successful sync has been recorded.
		return context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE)
				.getLong(SYNC_DISPLAYTIMESTAMP, 0);
	}

	public static long getLatestSyncServerTimestamp(Context context) {

		return context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE)
				.getLong(SYNC_TIMESTAMP, 0);
	}

	public static boolean setLatestSyncServerTimestamp(Context context, long timestamp) {

		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		editor.putLong(SYNC_TIMESTAMP, timestamp);
		return editor.commit();

	}

	public static void setLastContactsSync(Context context, long timestamp) {
		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		editor.putLong(CONTACTS_FROM_DATE, timestamp);
		editor.commit();
	}

	public static Long getLastContactsSync(Context context) {
		// Boxes the stored long, defaulting to 0 when contacts were never synced.
		return Long.valueOf(context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE)
				.getLong(CONTACTS_FROM_DATE, 0));
	}

	/**
	 * @param context
	 * @return NotificationDisplayTypePreference's string value.
	 * "show_all" as default
	 * 
	 */
	public static String getNotificationDisplayTypePreference(Context context) {

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// "show_all" is used when the setting was never stored.
		String notificationDisplaySenders = appPrefs.getString(KEY_DISPLAY_OPTIONS, "show_all");

		return notificationDisplaySenders;
	}

	/**
	 * @param context
	 * @return 0 to show all, 1 to show only the contact name, 2 to hide all
	 */
	public static int getNotificationDisplayTypevalue(Context context) {

		int show_type = 0;

		String display = getNotificationDisplayTypePreference(context);
		// Exact, case-sensitive matches: "show_only_contact" gives 1, "hide_all" gives 2, and any
		// other value, "show_all" included, gives 0.
		if (display.equals("show_only_contact")) {
			show_type = 1;
		} else if (display.equals("hide_all")) {
			show_type = 2;
		}

		return show_type;
	}

	public static String getStringCharset(Context context) {
		return getCharsetName(getSMSCharset(context));
	}

	public static String getCharsetName(int charset) {
		// Only CHARS_GSM (2) maps to "GSM"; any other code, e.g. CHARS_AUTOMATIC (1), maps to
		// "UTF-8".
		return charset == CHARS_GSM ? "GSM" : "UTF-8";
	}

	public static void setUploadContactTimestamp(Context context, long timestamp) {
		// Kept in the user file, so the upload time is wiped on logout.
		final SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		final Editor editor = userPrefs.edit();
		editor.putLong(CONTACT_UPLOAD_TIMESTAMP, timestamp);
		editor.commit();
	}

	public static void setAutoSyncPerform(Context context, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		// The same key gates getIsContactUploadAllowed, so switching auto sync also switches
		// contact upload.
		editor.putBoolean(KEY_SYNC_AUTO, value);
		editor.commit();
	}

	public static boolean getAutoSyncPerform(Context context, int connectionType) {
		int allowedConnection;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// When auto sync is off the method returns false without reading the connection setting.
		boolean enabled = sp.getBoolean(KEY_SYNC_AUTO, false);
		if (enabled) {
			String value = sp.getString("device_sync_connection", "wifi_only");
			// Any stored value other than "wifi_only" (case-insensitive) allows both connection
			// types.
			if ("wifi_only".equalsIgnoreCase(value)) {
				allowedConnection = WIFI;
			} else {
				allowedConnection = BOTH;
			}
			// E.g. "wifi_only" gives allowedConnection 1: a MOBILE_NETWORK (2) call returns false,
			// WIFI (1) returns true; with BOTH every connectionType returns true.
			enabled = ((allowedConnection == connectionType) || (allowedConnection == BOTH));
		}
		return enabled;
	}

	public static void clearDefaultPreferences(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		// Empties the whole default file: settings, logout reason, saved version code, offline
		// flag and auto-sync flag all go.
		editor.clear();
		editor.commit();
	}

	public static void savePlatformIdentifier(Context context, String value) {
		SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		editor.putString(KEY_IDENTIFIER, value);
		editor.commit();
	}

	public static String getPlatformIdentifier(Context context) {
		final SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		// Returns "" rather than null when no identifier is stored.
		return userPrefs.getString(KEY_IDENTIFIER, "");
	}

	public static boolean isLoggedIn(Context context) {
		// Depends only on the stored user ID, not on the application's logged-in flag.
		return !TextUtils.isEmpty(getUserID(context));
	}

	public static boolean getIsContactUploadAllowed(Context context) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Same key as auto sync but without the connection check of getAutoSyncPerform.
		boolean allowed = sp.getBoolean(KEY_SYNC_AUTO, false);
		return allowed;
	}

	public static long getLastHardSMSCheck(Context context) {
		// 0 means no hard SMS check has been recorded.
		return context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE).getLong(KEY_SYNCHARDSYNC_DATE,
				0);
	}

	public static void setLastHardSMSCheck(Context context, long timestamp) {
		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		editor.putLong(KEY_SYNCHARDSYNC_DATE, timestamp);
		editor.commit();
	}

	public static int getSavedVersionCode(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no version code was saved; the value lives in the default file, so
		// clearDefaultPreferences resets it.
		return sp.getInt("com.talvaren.client.current_version_code", -1);
	}

	public static void setSavedVersionCode(Context context, int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putInt("com.talvaren.client.current_version_code", value);
		editor.commit();
	}

	/**
	 * @param context
	 * @return ringtone enable option or default
	 */
	public static boolean getRingtoneEnableSettings(Context context) {

		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return defaultPrefs.getBoolean(Prefs.KEY_RINGTONE_ENABLED, Prefs.DEFAULT_RINGTONE);
	}

	/**
	 * @param context
	 * @return vibrate enable settings or default
	 */
	public static boolean getVibrateEnableSettings(Context context) {

		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return defaultPrefs.getBoolean(Prefs.KEY_VIBRATE_ENABLED, Prefs.DEFAULT_VIBRATE);
	}

	public static void validateRequestingAddress(Context context, String[] checkingAddress) {

		final String[] savedMSISDN = getRequestAddressSplitted(context);

		// When Utils.compare reports a mismatch the whole login file is cleared, taking the
		// requested action and last-PIN timestamp along with the PIN.
		if (!Utils.compare(checkingAddress, savedMSISDN)) {
			// different address saved -> clear PIN
			clearPreferences(context, LoginPrefs.LOGIN_PREFERENCES);
		}

	}

	public static boolean compareRequestingAction(Context context, String[] checkingAddress, int action) {

		boolean matches = false;
		final String[] savedMSISDN = getRequestAddressSplitted(context);

		// A match needs both the saved address, per Utils.compare, and the saved action; a
		// differing address gives false without reading the action.
		if (Utils.compare(checkingAddress, savedMSISDN)) {
			final int savedAction = getRequestedAction(context);
			matches = (savedAction == action);
		}
		return matches;
	}

	public static InvitePreview getStoredInvitePreview(Context context) {

		InvitePreview preview = null;

		SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		Long date = userPrefs.getLong(KEY_PREVIEW_DATE, -1L);

		// The default -1 marks no stored preview, so null is returned; locale and text may still
		// be null when a date exists.
		if (date >= 0L) {

			final String message = userPrefs.getString(KEY_PREVIEW_TEXT, null);
			final String locale = userPrefs.getString(KEY_PREVIEW_LOCALE, null);
			preview = new InvitePreview(date, locale, message);
		}
		return preview;

	}

	/**
	 * @param context
	 * @param preview
	 * @return true if saved
	 */
	public static boolean setStoredInvitePreview(Context context, InvitePreview preview) {

		SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		// A null preview removes all three keys, after which getStoredInvitePreview returns null.
		if (preview != null) {
			editor.putLong(KEY_PREVIEW_DATE, preview.date);
			editor.putString(KEY_PREVIEW_LOCALE, preview.locale);
			editor.putString(KEY_PREVIEW_TEXT, preview.preview);
		} else {
			editor.remove(KEY_PREVIEW_DATE);
			editor.remove(KEY_PREVIEW_LOCALE);
			editor.remove(KEY_PREVIEW_TEXT);
		}

		return editor.commit();
	}

	public static boolean setDeviceID(Context context, Long deviceID) {

		SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		// deviceID is unboxed here, so it must not be null.
		editor.putLong(KEY_DEVICE_ID, deviceID);

		return editor.commit();
	}

	public static Long getDeviceID(Context context) {

		SharedPreferences userPrefs = context.getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
		// -1 when no device ID is stored, including after the user file is cleared on logout.
		return userPrefs.getLong(KEY_DEVICE_ID, -1);

	}

	public static boolean setPendingUnsync(Context context, boolean pending) {
		SharedPreferences userPrefs = context.getSharedPreferences(UNSYNC_PREFERENCES, MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		editor.putBoolean(KEY_PENDING_UNSYNC, pending);
		return editor.commit();
	}

	public static boolean getPendingUnsync(Context context) {
		SharedPreferences userPrefs = context.getSharedPreferences(UNSYNC_PREFERENCES, MODE_PRIVATE);
		boolean value = userPrefs.getBoolean(KEY_PENDING_UNSYNC, false);
		return value;
	}

	public static boolean setPendingUnsyncOwner(Context context, Long ownerID) {
		SharedPreferences userPrefs = context.getSharedPreferences(UNSYNC_PREFERENCES, MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		// A null owner removes the key, so getPendingUnsyncOwner falls back to -1.
		if (ownerID == null) {
			editor.remove(KEY_PENDING_UNSYNC_OWNER);
		} else {
			editor.putLong(KEY_PENDING_UNSYNC_OWNER, ownerID);
		}
		return editor.commit();
	}

	public static long getPendingUnsyncOwner(Context context) {

		SharedPreferences userPrefs = context.getSharedPreferences(UNSYNC_PREFERENCES, MODE_PRIVATE);
		long value = userPrefs.getLong(KEY_PENDING_UNSYNC_OWNER, -1);
		return value;

	}

	public static boolean getLastSyncSuccess(Context context) {

		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		// false until a sync outcome has been saved.
		boolean value = userPrefs.getBoolean(KEY_PREVIOUS_SYNC_SUCCESS, false);
		return value;
	}

	public static boolean setLastSyncSuccess(Context context, boolean success) {

		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		final Editor editor = userPrefs.edit();
		editor.putBoolean(KEY_PREVIOUS_SYNC_SUCCESS, success);

		// save the date of sync execution only when it succeeds
		if (success) {
			editor.putLong(SYNC_DISPLAYTIMESTAMP, System.currentTimeMillis());
		}

		return editor.commit();

	}

	public static boolean setSyncLogging(Context context, long now, long time) {

		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		// The time argument goes under KEY_DEBUG_WHEN (read by getLastScheduledFutureTime) and now
		// under KEY_DEBUG_NOW (read by getLastScheduledTime).
		editor.putLong(KEY_DEBUG_WHEN, time);
		editor.putLong(KEY_DEBUG_NOW, now);
		return editor.commit();
	}

	public static long getLastScheduledTime(Context context) {

		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		long value = userPrefs.getLong(KEY_DEBUG_NOW, -1);
		return value;
	}

	public static long getLastScheduledFutureTime(Context context) {
		SharedPreferences userPrefs = context.getSharedPreferences("com.talvaren.client.SYNC_PREFERENCES", MODE_PRIVATE);
		long value = userPrefs.getLong(KEY_DEBUG_WHEN, -1);
		return value;
	}

	public static String[] getRequestAddressSplitted(Context context) {

		// Always a two-element array of ISO then address; an element is null when its key is
		// absent.
		final String[] address = new String[2];

		SharedPreferences userPrefs = context.getSharedPreferences(LoginPrefs.LOGIN_PREFERENCES, MODE_PRIVATE);
		address[0] = userPrefs.getString(LoginPrefs.ISO, null);
		address[1] = userPrefs.getString(LoginPrefs.ADDRESS, null);

		return address;
	}

	public static void setRequestDetails(Context context, String[] address, int action) {
		if (address == null) {

			// A null address drops the whole pending request, including PIN and last-PIN
			// timestamp.
			clearPreferences(context, LoginPrefs.LOGIN_PREFERENCES);

		} else {
			SharedPreferences userPrefs = context.getSharedPreferences(LoginPrefs.LOGIN_PREFERENCES, MODE_PRIVATE);
			Editor editor = userPrefs.edit();

			editor.putString(LoginPrefs.ISO, address[0]);
			editor.putString(LoginPrefs.ADDRESS, address[1]);
			editor.putInt(LoginPrefs.REQUESTED_ACTION, action);
			// Storing a null PIN removes the old one, so a PIN from an earlier request cannot pair
			// with the new address and action; all four writes share one commit.
			editor.putString(LoginPrefs.ACTIVATION_PIN, null);

			// The last-PIN timestamp is not touched here and stays as it was.
			editor.commit();
		}
	}

	/**
	 * saves the provided pin to the savedPreferences
	 * 
	 * @param context
	 * @param pin
	 */
	public static void setRequestedPin(Context context, String pin) {
		SharedPreferences userPrefs = context.getSharedPreferences(LoginPrefs.LOGIN_PREFERENCES, MODE_PRIVATE);
		Editor editor = userPrefs.edit();
		// Stored without checking that a request is pending or which address it is for.
		editor.putString(LoginPrefs.ACTIVATION_PIN, pin);
		editor.commit();
	}

	/**
	 * @param context
	 * @param iso
	 * @param address
	 * @return the timestamp of the last pin request or null
	 */
	public static Long getLastPinRequestTimestamp(Context context, String iso, String address) {
		Long lastTimestamp = null;

		SharedPreferences userPrefs = context.getSharedPreferences(LoginPrefs.LOGIN_PREFERENCES, MODE_PRIVATE);
		String curISO = userPrefs.getString(LoginPrefs.ISO, null);
		// Returns null unless both ISO and address equal the stored pair; a matching pair with no
		// stored time gives 0, e.g. ("XX", "12345") stored with no time returns 0.
		if (curISO != null && curISO.equals(iso)) {
			final String curAddress = userPrefs.getString(LoginPrefs.ADDRESS, null);
			if (curAddress != null && curAddress.equals(address)) {
				lastTimestamp = userPrefs.getLong(LoginPrefs.LASTPIN_REQUEST_TIMESTAMP, 0L);
			}
		}
		return lastTimestamp;
	}

	public static boolean setLastPinRequestTimestamp(Context context, String iso, String address, Long timestamp) {

		SharedPreferences userPrefs = context.getSharedPreferences(LoginPrefs.LOGIN_PREFERENCES, MODE_PRIVATE);
		Editor editor = userPrefs.edit();

		// Writes the same ISO and address keys that setRequestDetails uses, so the pending
		// request's address becomes this one while its action and PIN stay.
		editor.putString(LoginPrefs.ISO, iso);
		editor.putString(LoginPrefs.ADDRESS, address);
		// timestamp is unboxed here, so it must not be null.
		editor.putLong(LoginPrefs.LASTPIN_REQUEST_TIMESTAMP, timestamp);
		return editor.commit();
	}

	/**
	 * reads the preference setting that is responsible for automatically retrieve multimedia messages or only on
	 * request.
	 * 
	 * @return true if multimedia messages are retrieved automatically.
	 */
	public static boolean getMMSAutodownloadEnabled(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean defaultAutoRetrieve = true;
		// Multimedia messages are fetched automatically when the setting was never stored.
		return sharedPrefs.getBoolean("pref_auto_retrieve", defaultAutoRetrieve);
	}

	public static boolean getIsGroupMmsEnabled(Context context) {
		// Returns false whatever the stored settings hold.
		return false;
	}

	public static boolean getMMSRetrieveWhenRoaming(Context context) {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Retrieval while roaming stays off unless the user enabled it.
		return sharedPrefs.getBoolean("prefs_retrieve_roaming", false);
	}

	public static boolean isUserSelectedBeingOffline(Context context) {

		// false when the user has never chosen offline sending.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SENDING_METHOD_OFFLINE, false);
	}

	public static void setUserSelectedBeingOffline(Context context, boolean value) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = sp.edit();
		editor.putBoolean(KEY_SENDING_METHOD_OFFLINE, value);
		editor.commit();
	}

}
