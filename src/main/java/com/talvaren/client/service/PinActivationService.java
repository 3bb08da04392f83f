/*
 * Scans the SMS inbox for messages received in the last five minutes, newest first, looking for an
 * activation PIN, and shows the first new PIN in a quick-reply popup. doWakefulWork runs the query
 * and hands each message body to checkForPin. A non-null result from checkForPin ends the scan.
 * checkForPin also stores the PIN in Prefs and, when the app is the default SMS notifier, marks
 * that message as read in the provider.
 */
package com.talvaren.client.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.talvaren.client.BugsenseTracking;
import com.talvaren.client.Prefs;
import com.talvaren.client.entity.PinMessage;
import com.talvaren.client.qreply.ui.QuickReply;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A wakeable service that is responsible to analyze
 * recent system SMS on activation in order to locate the ACTIVATION PIN
 * and show it to the user
 */
public class PinActivationService extends WakefulIntentService {

	private static final boolean DEBUG = false;
	private static final String TAG = "PinActivationService";

	// 5 mins
	private static final long ACTIVATION_PIN_THRESHOLD = 5 * 60 * 1000;

	public PinActivationService() {
		super("PinActivationService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		String selection = TelephonyWrapper.Sms.Inbox.DATE + " >= ?";
		String[] projection = { "_id", TelephonyWrapper.Sms.READ,
				TelephonyWrapper.Sms.Inbox.BODY,
				TelephonyWrapper.Sms.Inbox.ADDRESS,
				TelephonyWrapper.Sms.Inbox.DATE };

		String pinFound = null;

		Long date = null;
		String body = null;

		Cursor curMessage = null;

		String[] pin_select_args = { String.valueOf(System.currentTimeMillis()
				- ACTIVATION_PIN_THRESHOLD), };
		try {
			// Sorting by date descending makes the newest matching message win, because the loop
			// stops at the first PIN.
			curMessage = getContentResolver().query(
					TelephonyWrapper.Sms.Inbox.CONTENT_URI, projection, selection,
					pin_select_args,
					TelephonyWrapper.Sms.Inbox.DATE + " DESC");
			int colBody = curMessage.getColumnIndex(TelephonyWrapper.Sms.Inbox.BODY);
			int colDate = curMessage.getColumnIndex(TelephonyWrapper.Sms.Inbox.DATE);
			int colID = curMessage.getColumnIndex("_id");
			while (pinFound == null && curMessage.moveToNext()) {
				body = curMessage.getString(colBody);
				date = curMessage.getLong(colDate);
				Long _ID = curMessage.getLong(colID);

				String contents = body;
				// body and date stay in outer variables so that, once the loop stops on a match,
				// they still describe the matching message for the popup.
				pinFound = checkForPin(contents, date, _ID);
			}
		} catch (Exception e) {
			// Any failure, including one inside checkForPin after the PIN was saved, is logged and
			// swallowed; pinFound stays null and no popup is shown.
			BugsenseTracking.log(this, TAG, e.getMessage(), e);
		} finally {
			if (curMessage != null && !curMessage.isClosed()) {
				curMessage.close();
			}
		}

		if (pinFound != null) {
			QuickReply.displayQuickReplyMessages(this, new PinMessage(
					"HOLA SMS", date.longValue(), body, pinFound));
		}
	}

	/**
	 * Returns the trimmed PIN only when it differs from the one already stored, else null. A
	 * repeated PIN therefore returns null and lets the caller move on to older messages.
	 */
	private String checkForPin(String messageContents, Long date, Long _ID) {
		if (!TextUtils.isEmpty(messageContents)) {
			String pin = null;

			// MULTILINE makes $ match at each line end, so a space followed by 4 or 5 digits
			// closing any line counts; e.g. "Code 48213\nThanks" yields " 48213", trimmed to
			// "48213".
			Pattern p = Pattern.compile(" [0-9]{4,5}$", Pattern.MULTILINE);
			Matcher m = p.matcher(messageContents);

			String freshPin = null;
			// Each find overwrites freshPin, so when several lines end in a code the last one is
			// used.
			while (m.find()) {
				freshPin = m.group();
			}

			if (freshPin != null)
				pin = freshPin.trim();

			if (pin != null) {
				String oldPin = Prefs.getRequestedPin(this);
				if (!Utils.compare(oldPin, pin)) {
					Prefs.setRequestedPin(this, pin);

					// The provider row is only written when the app acts as the default SMS
					// notifier.
					if (MessagingUtils.isDefaultSmsAppNotifier(this)) {
						ContentValues values = new ContentValues(2);
						values.put(TelephonyWrapper.Sms.READ, 1);
						// SEEN is added only where the platform supports that column.
						if (TelephonyWrapper.Compatibility.supportsSeen()) {
							values.put(TelephonyWrapper.Sms.SEEN, 1);
						}
						// The row URI is the SMS content URI with the cursor's _id appended, so
						// only the matching message is updated.
						getContentResolver()
								.update(Uri.withAppendedPath(
										TelephonyWrapper.Sms.CONTENT_URI,
										String.valueOf(_ID)), values, null, null);
					}
					return pin;
				}
			}
		}
		return null;
	}
}
