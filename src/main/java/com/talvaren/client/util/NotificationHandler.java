/*
 * Builds and posts Android status-bar notifications for incoming SMS and MMS, sync and
 * contact-upload progress, newly registered contacts, device logins and orphaned messages, and
 * cancels them again. Each kind is posted under a fixed id constant or under the hashCode of an
 * address or device string, so posting again with the same id replaces the earlier notification
 * and the cancel methods remove it by that same id. Message notifications read a display level
 * from Prefs and pass it to the title, ticker and large-icon helpers, which decide how much sender
 * and body text appears. Sound and vibration for messages come from default shared preferences
 * through setDefaultsForMessages. fromIntent routes an intent to the matching poster by
 * notification id.
 */
package com.talvaren.client.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.MultimediaMessage;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.ShortMessage;
import com.talvaren.client.pdu.EncodedStringValue;
import com.talvaren.client.pdu.GenericPdu;
import com.talvaren.client.service.ContactUploadService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Holds only static constants and static methods, so it keeps no state between calls; the
 * NotificationManager is fetched anew on each call.
 */
public class NotificationHandler {

	/**
	 * Display levels compared against Prefs.getNotificationDisplayTypevalue: 0 shows sender and
	 * body, 1 shows the sender with a generic text instead of the body, 2 hides both and uses
	 * generic titles and icons.
	 */
	public static final int NOTIFICATIONS_SHOW_DEFAULT = 0;
	public static final int NOTIFICATIONS_SHOW_ONLY_CONTACT = 1;
	public static final int NOTIFICATIONS_HIDE_ALL = 2;

	/**
	 * Fixed ids give one notification per kind, so a later notify for the same kind replaces the
	 * current one rather than adding another.
	 */
	private static final int ID_NEW_SMS = 100;
	public static final int ID_INCOMING_MMS = 101;
	private static final int ID_SYNC = 102;
	public static final int ID_REMOTE_SENDING = 103;
	private static final int ID_ORPHANED = 8956;
	private static final int ID_SYNC_CONTACTS = 200;
	private static final int ID_CONTACT_REGISTERED = 201;
	private static final int ID_DEVICE_LOGIN = 300;
	private static final boolean DEBUG = false;
	public static final String TAG = "NotificationHandler";
	public static final String EXTRA_OVERRIDE_FLAGS = "com.talvaren.client.override_intent_flags";
	/**
	 * Caps the lines of the inbox style in forIncomingMessages; further messages are only counted
	 * in the summary text.
	 */
	private static final int MAX_LINES = 5;
	/**
	 * Message type codes for buildContentTitle and buildTickerText; any value other than MMS is
	 * handled as SMS.
	 */
	private static final int SMS = 0;
	private static final int MMS = 1;
	/**
	 * Colours for setLights, which the callers pair with 100 ms on and 3000 ms off.
	 */
	private static final int LIGHTS_SMS = Color.CYAN;
	private static final int LIGHTS_MMS = Color.CYAN;
	private static final int LIGHTS_CONTACT = Color.GREEN;

	/**
	 * Handles just three ids; any other id falls through the switch and posts nothing.
	 */
	public static void fromIntent(Intent intent, Context context,
			int notificationID) {
		switch (notificationID) {
		case ID_CONTACT_REGISTERED:
			// The registered-contact address arrives in the "msisdn" extra and becomes the
			// notification id through its hashCode.
			String address = intent.getStringExtra("msisdn");
			NotificationHandler.forRegisteredContact(context, address);
			break;

		case ID_DEVICE_LOGIN:
			String device_name = intent
					.getStringExtra("device_name");
			String deviceID = intent
					.getStringExtra("device_id");
			NotificationHandler.forLoggedinDevice(context, device_name,
					deviceID);
			break;
		case ID_SYNC:
			NotificationHandler.forSync(context, false);
			break;

		}
	}

	/**
	 * Builds but does not post the sync notification; forSync posts it under ID_SYNC. It is
	 * ongoing and not auto-cancelled, so it stays until cancelSync runs, and only-alert-once keeps
	 * a re-post from sounding again.
	 */
	public static Notification getSyncNotification(Context context,
			boolean ticker) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		Intent notificationIntent = new Intent(context, BootScreen.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The indeterminate flag in setProgress makes the bar animate, so the max of 3 and
		// progress of 1 are not shown as a fraction.
		mBuilder.setAutoCancel(false).setOnlyAlertOnce(true).setOngoing(true)
				.setContentIntent(contentIntent)
				.setContentTitle(context.getString(R.string.sync_content_title))
				.setProgress(3, 1, true)
				.setSmallIcon(R.drawable.ic_stat_sync)
				.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT);
		// A ticker is added only on request; fromIntent asks for none.
		if (ticker) {
			mBuilder.setTicker(context.getString(R.string.sync_ticker));
		}
		return mBuilder.build();
	}

	/**
	 * Reposting under ID_SYNC replaces any sync notification already showing.
	 */
	public static void forSync(Context context, boolean ticker) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(ID_SYNC,
				getSyncNotification(context, ticker));
	}

	public static void cancelSync(Context context) {
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID_SYNC);
	}

	/**
	 * Posts an ongoing indeterminate progress notification under ID_SYNC_CONTACTS; cancelContacts
	 * or cancelContactUploadNotificationIfNeeded removes it.
	 */
	public static void forContactUpload(Context context, boolean ticker) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, BootScreen.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = context.getString(R.string.syncing_contacts);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
				context)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_stat_sync).setOnlyAlertOnce(true)
				.setContentTitle(title).setAutoCancel(false)
				.setProgress(5, 0, true).setOngoing(true);

		if (ticker) {
			nBuilder.setTicker(title);
		}

		Notification returnNotif = nBuilder.build();
		mNotificationManager.notify(ID_SYNC_CONTACTS, returnNotif);
	}

	public static void cancelContacts(Context context) {
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(ID_SYNC_CONTACTS);
	}

	/**
	 * Cancels only when Utils.isServiceRunning reports ContactUploadService as stopped, so a
	 * running upload keeps its progress notification.
	 */
	public static void cancelContactUploadNotificationIfNeeded(Context context) {
		if (!Utils.isServiceRunning(context, ContactUploadService.class)) {
			((NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(ID_SYNC_CONTACTS);
		}
	}

	@SuppressLint("InlinedApi")
	public static void forRegisteredContact(Context context, String address) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		ContentResolver cr = context.getContentResolver();
		PhoneContact cont = ContactUtils.addressToContact(cr, address);
		int id = address.hashCode();
		Bitmap large_icon = null;
		String displayName;
		// An unknown address shows the raw address and the generic contact drawable; a known
		// contact shows its display name and, on Honeycomb or later, its picture from
		// buildLargeIcon at SHOW_DEFAULT level.
		if (cont == null) {
			displayName = address;
			large_icon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_contact);
		} else {
			displayName = cont.getDisplayName();
			if (DeviceUtils.hasHoneycomb()) {
				large_icon = buildLargeIcon(context, cont);
			}
		}
		String contentTitle = String.format(
				context.getString(R.string.notif_contact_registered),
				displayName);
		Intent notificationIntent = ConversationActivity.getOpenIntent(context,
				address);

		// The per-address request code keeps each address's PendingIntent separate; flags 0 means
		// an existing matching PendingIntent is returned unchanged.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				notificationIntent, 0);
		SmileyParser smileyParser = SmileyParser.getInstance();
		mBuilder.setAutoCancel(true)
				.setOnlyAlertOnce(false)
				.setContentTitle(smileyParser.addSmileySpans(contentTitle))
				.setTicker(contentTitle)
				.setContentText(
						context.getString(R.string.notif_contact_registered_info))
				.setSmallIcon(R.drawable.ic_stat_contact_registered)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent).setLargeIcon(large_icon)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setLights(LIGHTS_CONTACT, 100, 3000)
				.setDefaults(Notification.DEFAULT_VIBRATE);
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(context);
		String ringSelected = preference.getString(
				"ringtone_selected", "DEFAULT_SOUND");
		// setDefaults replaces the earlier default flags rather than adding to them, so the
		// default-sound case must repeat DEFAULT_VIBRATE; a custom ringtone URI keeps the vibrate
		// default set above.
		if (ringSelected.equals("DEFAULT_SOUND")) {
			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		} else {
			mBuilder.setSound(Uri.parse(ringSelected));
		}
		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * The id is the hash of deviceID when present, otherwise of device_name, so a repeat login of
	 * the same device replaces its notification instead of stacking a new one.
	 */
	public static void forLoggedinDevice(Context context, String device_name,
			String deviceID) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		int id;

		if (!TextUtils.isEmpty(deviceID)) {
			id = deviceID.hashCode();
		} else {
			id = device_name.hashCode();
		}
		String contentText = String.format(
				context.getResources().getString(R.string.device_logged_in),
				device_name);

		Intent i = new Intent(context, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of starting a second
		// copy.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setAutoCancel(true)
				.setOnlyAlertOnce(false)
				.setContentTitle("HOLA SMS")
				.setTicker(contentText)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.ic_stat_device)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setPriority(Notification.PRIORITY_DEFAULT);
		mNotificationManager.notify(id, mBuilder.build());

	}

	/**
	 * Cancels the id forRegisteredContact derived from the same address; a null or empty address
	 * does nothing.
	 */
	public static void cancelRegistered(Context context, String address) {
		if (!TextUtils.isEmpty(address)) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(address.hashCode());
		}
	}

	/**
	 * Each element is hashed with no null check, so the list must not contain null entries; a null
	 * or empty list returns at once.
	 */
	public static void cancelRegistered(Context context,
			List<String> addressList) {
		if (addressList == null || addressList.isEmpty()) {
			return;
		} else {

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			for (String address : addressList) {
				mNotificationManager.cancel(address.hashCode());
			}
		}
	}

	/**
	 * Removes the single combined SMS notification posted by forIncomingMessages.
	 */
	public static void cancelForIncomingMessages(Context context) {
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(ID_NEW_SMS);
	}

	@SuppressLint("InlinedApi")
	public static void forIncomingMessages(Context context,
			boolean isNewMessage) {
		ArrayList<ShortMessage> messages = new ArrayList<ShortMessage>();
		ArrayList<ShortMessage> unseenSMSMsgs;
		if (MessagingUtils.isDefaultSmsApp(context)) {
			unseenSMSMsgs = MessagingUtils.getAllIncomingUnseenMessages(context);
		} else {
			unseenSMSMsgs = null;
		}
		if (unseenSMSMsgs != null) {
			messages.addAll(unseenSMSMsgs);
		}

		ArrayList<ShortMessage> unseenWebMsgs = HolaDBHelper.getHelper(context)
				.getAllIncomingUnseenMessages();
		if (unseenWebMsgs != null) {
			messages.addAll(unseenWebMsgs);
		}
		if (messages.isEmpty()) {
			cancelForIncomingMessages(context);
			return;
		}
		int countSize = messages.size();

		if (countSize <= 0) {
			cancelForIncomingMessages(context);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_stat_holastandard)
				.setNumber(countSize)
				.setPriority(Notification.PRIORITY_HIGH)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true);
		// Only a new message sets sound and vibration; a refresh of the same list posts silently.
		if (isNewMessage) {
			setDefaultsForMessages(context, builder);
		}
		String contentTitle;
		String contentText = null;
		String incomingCount = String.format(
				context.getString(R.string.new_incoming_count), countSize);
		int notificationLvl = Prefs.getNotificationDisplayTypevalue(context);
		Intent notificationIntent;
		// Hiding everything uses generic titles and opens the main screen, so no sender or body
		// leaks into the notification.
		if (notificationLvl == NOTIFICATIONS_HIDE_ALL) {
			if (countSize == 1) {
				contentTitle = context.getString(R.string.new_message);
			} else {
				contentTitle = incomingCount;
			}
			notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			// Distinct addresses decide whether one conversation can be opened directly or the
			// main list must be shown.
			HashSet<String> senders = new HashSet<String>();
			for (ShortMessage message : messages) {
				senders.add(message.address);
			}
			boolean isSingleSender = (senders.size() == 1);
			PhoneContact contact = null;
			if (isSingleSender) {
				// With one sender every message shares the address of the first one, so that
				// address opens the conversation and supplies the contact.
				ShortMessage singleMessage = messages.get(0);
				notificationIntent = ConversationActivity.getOpenIntent(
						context, singleMessage.address);
				contact = singleMessage.getContact(context);
				if (DeviceUtils.hasHoneycomb()) {
					builder.setLargeIcon(buildLargeIcon(context, notificationLvl, contact));
				}
			} else {
				notificationIntent = new Intent(context, MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			// One message implies one sender, so contact was already set by the single-sender
			// branch above.
			if (countSize == 1) {
				contentTitle = contact.getDisplayName();
				if (notificationLvl == NOTIFICATIONS_SHOW_DEFAULT) {
					contentText = messages.get(0).body;
				} else {
					contentText = context.getString(R.string.new_message);
				}
				// At SHOW_ONLY_CONTACT the expanded text is the generic new-message string, not
				// the body.
				builder.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(contentText));
			} else {
				StringBuilder sendersBuilder = new StringBuilder();
				NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
				int i = 0;
				String sendersLine;
				// Caches contacts by address so each sender is looked up once and added to the
				// senders line once, in order of first appearance among the first MAX_LINES
				// messages.
				HashMap<String, PhoneContact> contactMap = new HashMap<String, PhoneContact>();
				while (i < countSize && i < MAX_LINES) {
					ShortMessage message = messages.get(i);
					contact = contactMap.get(message.address);
					if (contact == null) {
						contact = message.getContact(context);
						contactMap.put(message.address, contact);
						if (sendersBuilder.length() != 0) {
							sendersBuilder.append(", ");
						}
						sendersBuilder.append(contact.getDisplayName());
					}
					if (isSingleSender) {
						style.addLine(message.body);
					} else {
						String fullLine = contact.getDisplayName() + " "
								+ message.body;
						// With several senders each line carries the sender's name, passed
						// separately to Utils.convertToBoldSpannable along with the full line.
						style.addLine(Utils.convertToBoldSpannable(fullLine,
								contact.getDisplayName()));
					}

					i++;
				}
				// For seven messages the loop stops at i = 5, so the summary reports 2 remaining.
				int remainingLines = countSize - i;
				if (remainingLines > 0) {
					style.setSummaryText(String.format(
							context.getString(R.string.remaining_messages_summary),
							remainingLines));

				}

				sendersLine = sendersBuilder.toString();
				// One sender puts the name in the title and the count in the text; several senders
				// swap them.
				if (isSingleSender) {
					contentTitle = sendersLine;
					contentText = incomingCount;
				} else {
					contentTitle = incomingCount;
					contentText = sendersLine;
				}
				// Only SHOW_DEFAULT attaches the inbox lines, so bodies stay hidden at
				// SHOW_ONLY_CONTACT while the collapsed view still lists senders.
				if (notificationLvl == NOTIFICATIONS_SHOW_DEFAULT) {
					builder.setStyle(style);
				}
			}
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
		// extras with the new intent's.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		builder.setContentTitle(contentTitle).setContentText(contentText);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(ID_NEW_SMS, builder.build());
	}

	/**
	 * At HIDE_ALL returns a generic string for the message type; otherwise the contact's display
	 * name, or null when no contact is known.
	 */
	private static String buildContentTitle(Context context, int messageType,
			int notificationLvl, PhoneContact contact) {
		if (notificationLvl == NOTIFICATIONS_HIDE_ALL) {
			if (messageType == MMS) {
				return context.getString(R.string.new_incoming_mms);
			} else {
				return context.getString(R.string.new_message);
			}
		} else {
			return contact == null ? null : contact.getDisplayName();
		}
	}

	/**
	 * Cancels every notification this app has posted, including the ongoing sync and progress
	 * ones.
	 */
	public static void cancelAllNotifications(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}

	/**
	 * Both preferences default to true. Because setDefaults replaces the flags, the default-sound
	 * branch reads the vibrate preference again to keep vibration; for example, vibrate off and
	 * ringtone DEFAULT_SOUND leave only DEFAULT_SOUND, while a custom ringtone keeps the vibrate
	 * default set just before.
	 */
	public static void setDefaultsForMessages(Context context,
			NotificationCompat.Builder builder) {
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (preference.getBoolean("sms_vibrate_enabled", true)) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		if (preference.getBoolean("sms_ringtone_enabled", true)) {
			String ringSelected = preference.getString(
					"ringtone_selected", "DEFAULT_SOUND");
			if (ringSelected.equals("DEFAULT_SOUND")) {
				builder.setDefaults(Notification.DEFAULT_SOUND
						| (preference.getBoolean("sms_vibrate_enabled", true) ? Notification.DEFAULT_VIBRATE : 0));
			} else {
				builder.setSound(Uri.parse(ringSelected));
			}
		}
	}

	@SuppressLint("InlinedApi")
	public static void forIncomingMMS(Context context, GenericPdu pdu,
			Uri uri, boolean alarm) {
		if (MessagingUtils.isDefaultSmsApp(context)) {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { TelephonyWrapper.Mms.SUBJECT, TelephonyWrapper.Mms.DATE, };
			String address = null;
			Cursor cur = null;
			// Any failure in the lookup or the posting is logged, and no notification appears.
			// The finally block still closes the cursor.
			try {
				cur = cr.query(uri, projection, null, null, null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						// The address stays null when the PDU carries no from value.
						EncodedStringValue value = pdu.getFrom();
						if (value != null) {
							address = value.getString();
						}
						int colSubject = cur.getColumnIndex(TelephonyWrapper.Mms.SUBJECT);
						String subject = cur.getString(colSubject);
						// The notification time is the time of posting, not the message's stored
						// date.
						Long date = System.currentTimeMillis();
						NotificationCompat.Builder builder = new NotificationCompat.Builder(
								context);
						Intent notificationIntent = ConversationActivity
								.getOpenIntent(context, address);
						PendingIntent contentIntent = PendingIntent
								.getActivity(context, 0, notificationIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);

						PhoneContact contact = ContactUtils.addressToContact(
								cr, address, true);
						int notifLvl = Prefs
								.getNotificationDisplayTypevalue(context);
						String contentTitle = buildContentTitle(context, MMS,
								notifLvl, contact);
						String contentText = subject;
						if (subject == null) {

							contentText = context
									.getString(R.string.new_incoming_mms);
						}
						String ticker = buildTickerText(context, MMS,
								notifLvl, contact, subject);
						builder.setContentIntent(contentIntent)
								.setWhen(date)
								.setSmallIcon(R.drawable.ic_stat_holastandard)
								.setAutoCancel(true).setContentText(contentText)
								.setContentTitle(contentTitle)
								.setLights(LIGHTS_MMS, 100, 3000);
						// alarm adds a ticker and lets the update alert again; otherwise
						// only-alert-once keeps it quiet if one is already showing.
						if (alarm) {
							builder.setOnlyAlertOnce(false).setTicker(ticker);
						} else {
							builder.setOnlyAlertOnce(true);
						}
						if (DeviceUtils.hasHoneycomb()) {
							builder.setLargeIcon(buildLargeIcon(context,
									notifLvl, contact));
						}
						builder.setNumber(1).setAutoCancel(true);
						builder.setPriority(Notification.PRIORITY_HIGH);
						// Sound and vibration preferences apply here whatever alarm is set to.
						setDefaultsForMessages(context, builder);

						NotificationManager mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(ID_INCOMING_MMS,
								builder.build());
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to post incoming MMS notification", e);
			} finally {
				if (cur != null && !cur.isClosed())
					cur.close();
			}
		}
	}

	/**
	 * Rebuilds the MMS notification from the message store: the latest unseen MMS where the
	 * platform supports seen status, else the latest unread one. With none, the notification is
	 * removed.
	 */
	public static void forIncomingMMS(Context context, boolean isNewMessage) {
		if (MessagingUtils.isDefaultSmsApp(context)) {
			MultimediaMessage message;
			if (TelephonyWrapper.Compatibility.supportsSeen()) {
				message = MessagingUtils.getLatestUnseenMMS(context);
			} else {
				message = MessagingUtils.getLatestUnreadMMS(context);
			}
			if (message == null) {
				((NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(ID_INCOMING_MMS);
				cancelForIncomingMMS(context);
				return;
			}
			int unreadMessages = MessagingUtils.getMMSUnreadCount(context);
			// A message was found, so the badge count is at least 1 even if the unread count
			// reports 0.
			if (unreadMessages <= 0) {
				unreadMessages = 1;
			}
			int unreadThreads = MessagingUtils
					.getUnreadMMSConversationCount(context);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			Intent notificationIntent;
			// Exactly one unread conversation opens that conversation; otherwise the main list
			// opens.
			if (unreadThreads == 1) {
				notificationIntent = ConversationActivity.getOpenIntent(
						context, message.getAddress(context, true));
			} else {
				notificationIntent = new Intent(context, MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			ContentResolver cr = context.getContentResolver();
			PhoneContact contact = ContactUtils.addressToContact(cr,
					message.getAddress(context, true), true);
			int notifLvl = Prefs.getNotificationDisplayTypevalue(context);
			String contentTitle = buildContentTitle(context, MMS, notifLvl,
					contact);
			String contentText = null;
			contentText = message.getSubject();
			if (contentText == null) {
				contentText = context.getString(R.string.new_incoming_mms);
			}
			String ticker = buildTickerText(context, MMS, notifLvl, contact,
					message.getSubject());
			builder.setContentIntent(contentIntent).setWhen(message.getDate())
					.setSmallIcon(R.drawable.ic_stat_holastandard)
					.setAutoCancel(true).setContentText(contentText)
					.setContentTitle(contentTitle)
					.setLights(LIGHTS_MMS, 100, 3000);
			// A new message adds a ticker and allows a fresh alert; a refresh only updates the
			// shown text silently.
			if (isNewMessage) {
				builder.setOnlyAlertOnce(false).setTicker(ticker);
			} else {
				builder.setOnlyAlertOnce(true);
			}
			if (isNewMessage) {
				setDefaultsForMessages(context, builder);
			}

			if (DeviceUtils.hasHoneycomb()) {
				builder.setLargeIcon(buildLargeIcon(context, notifLvl, contact));
			}
			// This later setAutoCancel(false) overrides the true set above, so tapping does not
			// dismiss the notification.
			builder.setNumber(unreadMessages).setAutoCancel(false);
			builder.setPriority(Notification.PRIORITY_HIGH);
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(ID_INCOMING_MMS, builder.build());
		}

	}

	private static void cancelForIncomingMMS(Context context) {
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(ID_INCOMING_MMS);
	}

	/**
	 * Fixes the level at SHOW_DEFAULT so the contact's real picture is used whatever the display
	 * preference.
	 */
	private static Bitmap buildLargeIcon(Context context, PhoneContact contact) {
		return buildLargeIcon(context, NOTIFICATIONS_SHOW_DEFAULT, contact);
	}

	/**
	 * Returns null for a null contact. At HIDE_ALL it uses the generic contact icon. A TALVAREN
	 * contact gets the launcher icon. Otherwise it uses the contact thumbnail, falling back to the
	 * generic icon.
	 */
	@SuppressLint("InlinedApi")
	private static Bitmap buildLargeIcon(Context context, int notificationLvl,
			PhoneContact contact) {
		Bitmap bitmap = null;
		if (contact == null) {
			return null;
		}
		// Below Honeycomb nothing is decoded and the method returns null.
		if (DeviceUtils.hasHoneycomb()) {
			int mImageHeight = context.getResources().getDimensionPixelSize(
					android.R.dimen.notification_large_icon_width);
			int mImageWidth = context.getResources().getDimensionPixelSize(
					android.R.dimen.notification_large_icon_height);
			if (notificationLvl == NOTIFICATIONS_HIDE_ALL) {
				bitmap = ImageResizer.decodeSampledBitmapFromResource(
						context.getResources(), R.drawable.ic_contact,
						mImageWidth, mImageHeight);
			} else if (contact.isTALVAREN()) {
				bitmap = ImageResizer.decodeSampledBitmapFromResource(
						context.getResources(), R.drawable.ic_launcher,
						mImageWidth, mImageHeight);
			} else {
				if (contact.isContact()) {
					bitmap = ContactUtils.getContactThumbnail(contact
							.getContact().getContactID(),
							context.getContentResolver(), mImageWidth,
							mImageHeight);

					// A thumbnail shorter than the target is scaled up to the full target size;
					// taller ones are kept as returned.
					if (bitmap != null && bitmap.getHeight() < mImageHeight) {
						bitmap = Bitmap.createScaledBitmap(bitmap, mImageWidth,
								mImageHeight, true);
					}

				}
				if (bitmap == null) {
					bitmap = ImageResizer.decodeSampledBitmapFromResource(
							context.getResources(), R.drawable.ic_contact,
							mImageWidth, mImageHeight);
				}
			}
		}

		return bitmap;
	}

	/**
	 * Builds the ticker from the display level: HIDE_ALL gives a generic string, SHOW_ONLY_CONTACT
	 * gives "name: generic string", SHOW_DEFAULT gives "name: body" or just the name when the body
	 * is empty, and any other level gives null. Levels 0 and 1 dereference contact, so it must be
	 * non-null there. For a contact named Ana and body "Hi", SHOW_DEFAULT yields "Ana: Hi".
	 */
	private static String buildTickerText(Context context, int smsType,
			int notificationLvl, PhoneContact contact, String body) {
		String s;
		if (notificationLvl == NOTIFICATIONS_HIDE_ALL) {
			if (smsType == MMS) {
				s = context
						.getString(R.string.new_incoming_mms);
			} else {
				// default to SMS
				s = context.getString(R.string.new_message);
			}
		} else if (notificationLvl == NOTIFICATIONS_SHOW_ONLY_CONTACT) {
			if (smsType == MMS) {
				s = contact.getDisplayName()
						+ ": "
						+ context
								.getString(R.string.new_incoming_mms);
			} else {
				// default to SMS
				s = contact.getDisplayName() + ": "
						+ context.getString(R.string.new_message);
			}
		} else if (notificationLvl == NOTIFICATIONS_SHOW_DEFAULT) {
			String s1 = !TextUtils.isEmpty(body) ? ": " + body : "";
			s = contact.getDisplayName() + s1;
		} else {
			s = null;
		}
		return s;
	}

	/**
	 * Cancels any notification by id; cancelRemoteSending uses it for ID_REMOTE_SENDING.
	 */
	public static void cancelNotifications(Context context, int notification_id) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notification_id);
	}

	public static void cancelRemoteSending(Context context) {
		cancelNotifications(context, ID_REMOTE_SENDING);

	}

	/**
	 * Builds but does not post the ongoing remote-sending notification; callers post it under the
	 * public ID_REMOTE_SENDING so cancelRemoteSending can remove it.
	 */
	public static Notification forRemoteSending(Context context) {

		Intent notificationIntent = new Intent(context, BootScreen.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = context.getString(R.string.remote_sending);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
				context).setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_stat_holastandard)
				.setOnlyAlertOnce(true).setContentTitle(title)
				.setAutoCancel(false).setProgress(5, 0, true).setOngoing(true)
				.setTicker(title);

		return nBuilder.build();
	}

	/**
	 * Posts an ongoing notification under ID_ORPHANED, so the user cannot swipe it away and a
	 * repeat call replaces it; its title and text are literal strings rather than resources.
	 */
	public static void forOrphanedMessages(Context context) {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = "Orphaned Messages";
		String text = "The device contains orphaed messages";
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
				context).setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_error_message).setOnlyAlertOnce(true)
				.setContentTitle(title).setContentText(text).setOngoing(true).setTicker(title);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(ID_ORPHANED, nBuilder.build());
	}
}
