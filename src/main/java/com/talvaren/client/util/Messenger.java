/*
 * Sends a text message to a list of addresses, either over the network through Connector or from
 * the device's SIM through Native, and lets the user pick a future send time. sendMessage checks
 * the recipients and the encoding, picks a charset and checks connectivity for network methods. It
 * then starts a SendTask, whose AsyncTask stages report back through the OnMessagerCallback given
 * to the constructor. Only one task runs at a time, and a call made while the previous task is not
 * FINISHED is dropped with a log line. Scheduling runs a date picker and then a time picker, both
 * writing into the shared selectedCal. getScheduledTimestamp hands that time to callers only while
 * isScheduledSet is true.
 */
package com.talvaren.client.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.talvaren.client.HolaTrack;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.entity.SendingMethod;

import java.util.Calendar;
import java.util.List;

/**
 * This class is responsible for message sending.
 */
public class Messenger {
	public static final String TAG = Messenger.class.getSimpleName();
	public static final boolean DEBUG = false;
	/**
	 * Interface for callbacks while sending message.
	 */
	public interface OnMessagerCallback {
		/**
		 * Called before sending thread is invoked (i.e. in UI thread).
		 */
		void onSendingStarted(int sendingMethod, boolean delayed);

		/**
		 * Called after message sending has completed (i.e., connection finished).
		 */
		void onSendingComplete();

		/**
		 * Called when message has been sent successfully.
		 */
		void onMessageSentSuccessfully(int sendingMethod, boolean delayed);

		/**
		 * Called when message sending fails.
		 */
		void onMessageSentFailed(List<SoapFaultError> errors, List<String> addresses, String text, Long timestamp);

		/**
		 * Called to notify user that recipients list is empty.
		 */
		void onInvalidRecipients();

		/**
		 * Called when scheduling is set or unset.
		 */
		void onScheduledSet(boolean isSet, boolean userOriginated);

		/**
		 * Called to notify user that the final message text can't be encoded.
		 */
		void onCorruptedBody(final int sendingMethod, final int charset_pref, final List<String> addresses,
				final String text, final Long timestamp);

		/**
		 * Called to notify user that the device is offline while sending through Hola.
		 */
		void onOfflineToHola(final int charset_pref, final List<String> addresses, final String text, final Long timestamp);

		/**
		 * Used only by the SIM path. A return of -1 means there is no conversation yet, so the
		 * task asks ConversationsManager to create one.
		 */
		long getConversationIdForSaving();
	}

	// Initial offset of the scheduling calendar from now
	private static final long STARTING_SCHEDULING_DATE = 10 * 60 * 1000; // ten min
	/**
	 * Set only through setScheduledSet and resetScheduledSet. getScheduledTimestamp returns a time
	 * only while this is true.
	 */
	public boolean isScheduledSet = false;
	/**
	 * Created lazily by getCalendartoShow and shared by the date and time listeners, which change
	 * it in place. resetScheduledSet sets it back to null.
	 */
	Calendar selectedCal;

	/**
	 * Null only through the private constructor, yet every send and scheduling path calls it
	 * without a null check.
	 */
	private final OnMessagerCallback mListener;
	/**
	 * Holds the most recent task. It is replaced only when it is null or FINISHED, which is what
	 * keeps sends one at a time.
	 */
	private SendTask mTask;

	private Messenger() {
		mListener = null;
	}

	// Debugging
	public static void log(String message) {
		if (DEBUG) {
			// The prefix tells UI-thread lines ("UI:") apart from worker-thread lines ("T:"), each
			// followed by the thread id.
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
				Log.d(TAG, "UI:" + Thread.currentThread().getId() + "-" + message);
			else
				Log.d(TAG, "T:" + Thread.currentThread().getId() + "-" + message);
		}
	}

	public void abortSending() {
		log("abortSending");
		// Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone. After a
		// cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener gets no
		// completion callback.
		if (mTask != null && mTask.getStatus() == Status.RUNNING)
			mTask.cancel(true);
	}

	public boolean isMessengerRunning() {
		if (mTask == null)
			log("messenger was not running");
		// True only for RUNNING. A task that is PENDING (queued but not started) or FINISHED
		// reports false.
		return (mTask == null) ? false : (mTask.getStatus() == Status.RUNNING) ? true : false;
	}

	/**
	 * Creates a messenger reporting to the given listener.
	 */
	public Messenger(OnMessagerCallback listener) {
		mListener = listener;
	}

	/**
	 * Sends the message immediately.
	 */
	public void sendMessage(Context context, final int sendingMethod, final int charset_pref,
			final List<String> addresses, final String text, final boolean skipCheck) {
		// A null timestamp means send now, and SendTask reports it as not delayed.
		sendMessage(context, sendingMethod, charset_pref, addresses, text, null, skipCheck);
	}

	/**
	 * @param timestamp - timestamp when the messages should be sent. null - for send now.
	 */
	public void sendMessage(Context context, final int sendingMethod, final int charset_pref,
			final List<String> addresses, final String text, final Long timestamp, final boolean skipCheck) {
		logSendMessage(context, sendingMethod, charset_pref, addresses, text, timestamp, skipCheck);

		// A null or empty list stops here with onInvalidRecipients, before any text work or task.
		if (isInvalidRecipients(addresses)) {
			mListener.onInvalidRecipients();
			return;
		}
		String str = text;

		// str is the text after the user's preferences are applied. It drives the encoding test
		// and the charset, and it is the text the SIM path sends.
		str = MessagingUtils.getSmsTextByPrefs(context, str);

		// Unless skipCheck is set, a failed test on the original and prepared text stops with
		// onCorruptedBody. The callback gets the unprepared text and the timestamp, so the caller
		// can call again with the same values.
		if (!skipCheck && !GsmEncoder.isStringEncodable(text, str)) {
			mListener.onCorruptedBody(sendingMethod, charset_pref, addresses, text, timestamp);
			return;
		}

		String charset;
		// A charset_pref of 2 forces "GSM"; any other value lets GsmEncoder choose from the
		// prepared text.
		if (charset_pref == 2) {
			charset = "GSM";
		} else {
			charset = GsmEncoder.getCharset(str);
		}

		// Network methods send the original text; only METHOD_SIM swaps in the prepared one below.
		String sendText = text;

		switch (sendingMethod) {
		case SendingMethod.METHOD_HOLA:
		case SendingMethod.METHOD_FREE:
			// Both network methods need a connection. Offline, the caller gets onOfflineToHola
			// with the unprepared text and the send is not started.
			if (!Utils.isOnline(context)) {
				mListener.onOfflineToHola(charset_pref, addresses, text, timestamp);
				return;
			}
			break;
		case SendingMethod.METHOD_SIM:
			// SIM sending uses the text prepared by the preferences
			sendText = str;
			break;
		}

		// A second call while a task is PENDING or RUNNING only logs an error. The listener is not
		// told, and the message is not queued.
		if (mTask == null || mTask.getStatus() == Status.FINISHED) {
			log("task starting");
			mTask = new SendTask(context, sendingMethod, charset, addresses, sendText, timestamp);
			mTask.execute();
		} else {
			Log.e(TAG, "Messenger already working!");
		}
	}

	/**
	 * The text is built on every call, although log prints it only when DEBUG is true.
	 */
	private static void logSendMessage(Context context, final int sendingMethod, final int charset_pref,
			final List<String> addresses, final String text, final Long timestamp, final boolean skipCheck) {
		AwesomeStringBuilder str = new AwesomeStringBuilder();
		str.appendln("Sending Message(" + SendingMethod.getSendingMethodName(sendingMethod) + ")");
		str.appendln("Charset: " + Prefs.getCharsetName(charset_pref));
		str.appendln("Addresses: " + addresses);
		str.appendln("Text to send " + text);
		str.appendln("Timestamp: " + timestamp);
		str.appendln("Skip check" + skipCheck);
		log(str.toString());
	}

	/******************************
	 * Delayed sending starts here
	 ******************************/
	private Calendar getCalendartoShow() {
		// The first call seeds the calendar ten minutes ahead, so at 14:00 the pickers open on
		// 14:10. Later calls return the same instance with whatever the pickers wrote into it.
		if (selectedCal == null) {
			selectedCal = Calendar.getInstance();
			selectedCal.setTimeInMillis(selectedCal.getTimeInMillis() + STARTING_SCHEDULING_DATE);
		}
		return selectedCal;
	}

	/**
	 * Clears both the flag and the calendar without calling the listener, so the next picker
	 * starts again from now plus ten minutes.
	 */
	public void resetScheduledSet() {
		isScheduledSet = false;
		selectedCal = null;
	}

	/**
	 * Calendar.set with year, month and day keeps the current time of day, so the result is the
	 * present moment, not midnight.
	 */
	private Calendar getCurrentCalendar() {
		Calendar curCal = Calendar.getInstance();
		int curYear = curCal.get(Calendar.YEAR);
		int curMonth = curCal.get(Calendar.MONTH);
		int curDay = curCal.get(Calendar.DAY_OF_MONTH);
		curCal.set(curYear, curMonth, curDay);
		return curCal;
	}

	/**
	 * Always calls onScheduledSet, even when the flag does not change.
	 */
	public void setScheduledSet(boolean isSet, boolean userDriven) {
		isScheduledSet = isSet;
		mListener.onScheduledSet(isScheduledSet, userDriven);
	}

	private void trackUiSchedule(Context context, String mode) {
		HolaTrack.trackUiEvent(context.getApplicationContext(), "schedule", mode);
	}

	/**
	 * With a schedule already set and unscheduleIfSet true, this only clears it. Otherwise it
	 * opens the date picker on selectedCal.
	 */
	public void startScheduling(final Context context, boolean unscheduleIfSet) {
		if (isScheduledSet && unscheduleIfSet) {
			setScheduledSet(false, true);
			trackUiSchedule(context, "schedule unset");
		} else {
			selectedCal = getCalendartoShow();
			DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				// A new listener is made for each dialog, so this flag makes the dialog act on its
				// first date only; later calls are ignored.
				boolean alreadyPicked = false;

				// Scheduling is disallowed in passed dates and more than roughly one year ahead
				final int SCHEDULING_OLD_DATE = -1;
				// These two codes pick the message in showWrongDateDialog; no other value is
				// passed.
				final int SCHEDULING_OUT_OF_BOUNDS = 0;// roughly one year

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (!alreadyPicked) {
						alreadyPicked = true;
						// Only the date changes here. The hour and minute already in selectedCal
						// stay, and the comparison below counts them.
						selectedCal.set(year, monthOfYear, dayOfMonth);
						Calendar currentCal = getCurrentCalendar();
						// Both sides carry a time of day. A date of today fails if the kept time
						// is already past, for example 14:10 kept while it is now 14:20.
						if (selectedCal.before(currentCal)) {
							showWrongDateDialog(context, SCHEDULING_OLD_DATE);
						} else if (selectedCal.getTimeInMillis() - currentCal.getTimeInMillis() >= (364 * 24 * 60 * 60 * 1000L)) {
							showWrongDateDialog(context, SCHEDULING_OUT_OF_BOUNDS);// roughly one year
						} else {
							// The time picker follows the device's 12- or 24-hour setting and
							// opens on the hour and minute held in selectedCal.
							final boolean hourFormatPref = DateFormat.is24HourFormat(context);
							TimePickerDialog timedialog = new TimePickerDialog(context,
									new TimePickerDialog.OnTimeSetListener() {
										boolean alreadyPicked = false;

										@Override
										public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
											if (!alreadyPicked) {
												alreadyPicked = true;
												// Keeps the picked date and replaces the hour and
												// minute. Seconds and milliseconds stay from the
												// earlier value.
												selectedCal.set(selectedCal.get(Calendar.YEAR),
														selectedCal.get(Calendar.MONTH),
														selectedCal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
												Calendar sNow = getCurrentCalendar();
												// Checked again because a time earlier than now on
												// today's date passes the date check.
												if (selectedCal.before(sNow)) {// Wrong time check
													showWrongDateDialog(context, SCHEDULING_OLD_DATE);
												} else {
													// This is the only path that turns scheduling on
													// from the pickers.
													setScheduledSet(true, true);
													trackUiSchedule(context, "schedule set");
												}

											}
										}

									}, selectedCal.get(Calendar.HOUR_OF_DAY), selectedCal.get(Calendar.MINUTE),
									hourFormatPref);

							// Back cancels the dialog, but a touch outside does not. Cancelling
							// leaves the flag and selectedCal as they were.
							timedialog.setOnCancelListener(null);
							timedialog.setCancelable(true);
							timedialog.setCanceledOnTouchOutside(false);
							timedialog.show();
						}
					}
				}

				private void showWrongDateDialog(final Context context, int errorcase) {
					// The passed-date text is the default, so an unknown code logs an error and
					// still shows that message.
					int msgId = R.string.scheduled_passed_date;

					switch (errorcase) {
					case SCHEDULING_OLD_DATE:
						msgId = R.string.scheduled_passed_date;
						break;
					case SCHEDULING_OUT_OF_BOUNDS:
						msgId = R.string.scheduled_out_of_bounds;
						break;
					default:
						Log.e(TAG, "Got invalid errorCase");
						break;
					}

					// The only button is OK with no listener, so dismissing the alert changes
					// nothing.
					AlertDialog alert = new AlertDialog.Builder(context).setMessage(msgId)
							.setPositiveButton(R.string.ok, null).create();
					alert.show();
				}

			}, selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH), selectedCal.get(Calendar.DAY_OF_MONTH));

			// Same cancel rules as the time dialog: back cancels, outside touches do not, and
			// nothing reacts to the cancel.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(null);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Timestamp to send the message.
	 * @return null - if sending isn't scheduled or schedulling dialog hasn't been opened at least once, otherwise - the
	 *         timestamp
	 */
	public Long getScheduledTimestamp() {
		final Long timestamp;
		// Returns a time only when the calendar exists and the flag is set. A calendar filled by
		// the pickers or by setScheduledTimestamp alone gives null.
		if (selectedCal == null)
			timestamp = null;
		else if (isScheduledSet) {
			timestamp = selectedCal.getTimeInMillis();
		} else
			timestamp = null;
		return timestamp;
	}

	/**
	 * Writes into the lazily created calendar but does not set isScheduledSet.
	 * getScheduledTimestamp returns this time only after setScheduledSet(true, ...).
	 */
	public void setScheduledTimestamp(long timestamp) {
		getCalendartoShow().setTimeInMillis(timestamp);
	}

	public static boolean isInvalidRecipients(final List<String> addresses) {
		// Shared with sendMessage, so callers can run the same test before building a send.
		return (addresses == null || addresses.isEmpty());
	}

	/******************************
	 * Inner classes
	 ******************************/
	private class SendTask extends AsyncTask<Void, Void, Boolean> {
		Context mContext;
		int mSendingMethod;
		String mCharset;
		List<String> mAddresses;
		String mText;
		/**
		 * Kept in the form ConnectionUtils.toServerDate returns. Whether this is non-null is what
		 * the callbacks report as delayed.
		 */
		Double mTimestamp;
		/**
		 * Set only when Connector throws SoapFaultException; otherwise it stays null and is passed
		 * to onMessageSentFailed as null.
		 */
		List<SoapFaultError> errors;

		public SendTask(Context context, int sendingMethod, String charset, List<String> addresses, String text,
				Long timestamp) {
			super();
			mContext = context;
			mSendingMethod = sendingMethod;
			mCharset = charset;
			mAddresses = addresses;
			mText = text;
			mTimestamp = ConnectionUtils.toServerDate(timestamp);
		}

		@Override
		protected void onPreExecute() {
			log("onPreExecute");
			mListener.onSendingStarted(mSendingMethod, (mTimestamp != null));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Renames the worker thread so it can be told apart in thread dumps and logs.
			Thread.currentThread().setName("Messenger - doInBackground");
			log("doInBackground");

			// A sending method that matches no case leaves this false, which ends in
			// onMessageSentFailed.
			boolean result = false;
			boolean freeMessage = false;
			switch (mSendingMethod) {
			// METHOD_FREE falls through to the METHOD_HOLA code, differing only in freeMessage
			// being true.
			case SendingMethod.METHOD_FREE:
				freeMessage = true;
				// fall through
			case SendingMethod.METHOD_HOLA:
				try {
					log("starting connection");
					result = Connector.sendSMS(mContext, mCharset, mAddresses, mText, mTimestamp, freeMessage);
					// Registration notifications for the recipients are cancelled only after a
					// successful free send.
					if (result && freeMessage) {
						// Cancel registration notifications for the recipients the message was sent to
						NotificationHandler.cancelRegistered(mContext, mAddresses);
					}
				} catch (SoapFaultException e) {
					// Only SOAP faults are caught here; result stays false and onPostExecute
					// reports the failure with these errors. Other exceptions are not caught.
					errors = e.getErrors();
				}
				log("connection done: Sent " + result);
				break;
			case SendingMethod.METHOD_SIM:
				log("Sending via sim");

				long threadId = mListener.getConversationIdForSaving();

				if (threadId == -1) {
					// With no id from the listener, a conversation for these addresses is made or
					// found. Its first disk conversation supplies the thread id.
					final ConversationContainer container = ConversationsManager.getInstance().ensureDiskConversation(mContext,
							mAddresses);
					if (container != null)
						threadId = container.getDiskConversation(0).getThreadID();
				}

				// With no thread id, nothing is sent, and only a log line records it.
				if (threadId != -1) {
					log("sending messages and sending to " + threadId);
					for (String address : mAddresses) {
						// Each recipient gets its own outbox row and send, all under the same
						// thread id.
						Native.saveAndSendMultiSMS(mContext, address, mText, threadId);
					}
				} else {
					log("Couldn't create thread");
				}
				result = true;
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			log("oPost");
			// onSendingComplete always comes first, followed by exactly one of the success or
			// failure callbacks.
			mListener.onSendingComplete();
			if (result) {
				log("onMessageSentSuccessfully");
				mListener.onMessageSentSuccessfully(mSendingMethod, (mTimestamp != null));
			} else {
				log("onMessageSentFailed");
				// The timestamp is turned back into the device form so the failure callback gets
				// values like those passed to sendMessage.
				mListener.onMessageSentFailed(errors, mAddresses, mText, ConnectionUtils.toDeviceDate(mTimestamp));
			}
		}
	}
}
