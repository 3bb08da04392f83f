/*
 * Sends, through this device's SIM, messages whose server IDs are queued in the local database.
 * doWakefulWork first reports those IDs to the server with markSIMasReceived and only continues if
 * that succeeds. It then loads the matching local web messages and keeps the outbox ones. Each is
 * sent into the disk conversation built from its web thread's addresses. Sent messages are deleted
 * locally and queued for server-side deletion, and the queued IDs are marked handled. The static
 * helpers fill the queue and start the service.
 */
package com.talvaren.client.service;

import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.talvaren.client.App;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Native;
import com.talvaren.client.util.NotificationHandler;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * WakefulIntentService that sends, through this device's SIM, the pending
 * remote messages whose server IDs are stored locally. After sending such
 * messages they are removed locally and their server IDs are queued for
 * deletion on the server.
 */
public class RemoteSIMSendingService extends WakefulIntentService {

	public static final boolean DEBUG = false;
	private static final String TAG = RemoteSIMSendingService.class
			.getSimpleName();

	public RemoteSIMSendingService() {
		super(TAG);
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		// Returning here leaves every queued ID pending for a later run.
		if (!App.isLoggedIn()) {
			Logger.d(TAG, "User is not logged in! Escaping");
			return;
		}

		Logger.i(TAG, "service started");

		HashSet<Long> serverIDsToSend = getPendingRemoteServerIDs(this);
		// When the app is not the default SMS app nothing is sent and the IDs stay pending.
		if (MessagingUtils.isDefaultSmsApp(this)) {
			boolean canProceed = false;

			try {
				// A SoapFaultException leaves canProceed false, so the queue is left untouched and
				// can be retried.
				canProceed = Connector.markSIMasReceived(this, serverIDsToSend);
			} catch (SoapFaultException e) {
				Logger.log(e);
			}

			if (!canProceed) {
				Logger.w(TAG, "Couldn't communicate with the server. Bail");
			} else {
				List<WebMessage> messagesToSend = getPendingRemoteMessages(serverIDsToSend);
				if (messagesToSend != null && !messagesToSend.isEmpty()) {
					List<Long> sentIDs = new ArrayList<Long>();

					// The foreground notification with id 103 is shown only while messages are
					// sent; stopForeground(true) removes it again.
					startForeground(103, NotificationHandler.forRemoteSending(this));

					Logger.v(TAG, "sending messages: " + messagesToSend.toString());

					// get addresses of all necessary threads
					HashMap<Long, List<String>> webThreadsAddresses = HolaDBHelper.getHelper(this)
							.getAddressesOfWebThreads(getWebThreadIDsOf(messagesToSend));
					for (WebMessage message : messagesToSend) {
						// Addresses are looked up by the message's web thread ID. When no
						// conversation can be built, the message is skipped and its ID is not
						// added to sentIDs.
						List<String> addresses = webThreadsAddresses.get(message.getWebThreadID());
						DiskConversation container = ConversationsManager.getInstance().getDiskConversation(this, addresses);
						if (container != null) {
							Native.saveAndSendMultiSMS(this, message.getAddress(), message.getBody(), container.getThreadID());
							sentIDs.add(message.getWebSMSID());
							Logger.d(TAG, "Sent " + sentIDs);
						} else
							Logger.w(TAG, "Couldn't create conversation");
					}

					// Local rows are removed by the same "sms_id" column used to load them, and
					// only for messages actually handed to Native.
					if(!sentIDs.isEmpty()) {
						HolaDBHelper.getHelper(this)
								.removeWebMessages("sms_id", sentIDs);

						HolaUtils.addOfflineDeletedServerIDs(this, sentIDs);
					}

					stopForeground(true);
				}

				// Once the server accepted the report, every queued ID is marked handled, whether
				// or not any message was sent.
				HolaDBHelper.getHelper(this).markRemoteServerIDsAsHandled(
						serverIDsToSend);
			}
		}
	}

	/**
	 * Distinct web thread IDs let the addresses of all threads be fetched in one database call.
	 */
	private HashSet<Long> getWebThreadIDsOf(
			List<WebMessage> messagesToSend) {
		HashSet<Long> threadIDs = new HashSet<Long>();
		for (WebMessage message : messagesToSend) {
			threadIDs.add(message.getWebThreadID());
		}
		return threadIDs;
	}

	/**
	 * Returns the local web messages for the given server IDs, limited to type 4; a null list from
	 * the helper is returned unchanged.
	 */
	private List<WebMessage> getPendingRemoteMessages(
			HashSet<Long> serverIDsToSend) {
		List<WebMessage> messages = HolaDBHelper.getHelper(this)
				.getWebMessagesFrom("sms_id", serverIDsToSend);

		if (messages == null) {
			messages = null;
		} else {
			// Iterating from the end lets remove(i) drop entries without shifting the ones still
			// to be checked.
			for (int i = messages.size() - 1; i >= 0; i--) {
				WebMessage message = messages.get(i);
				// keep only outbox messages (type 4)
				if (message.getType() != 4) {
					messages.remove(i);
				}
			}
		}

		return messages;
	}

	/**
	 * True only if the helper reports inserting every ID; e.g. 3 IDs with 2 inserted gives false.
	 */
	public static boolean appendRemoteServerIDs(Context context, long[] serverIDs) {
		int count = serverIDs.length;
		int inserted = HolaDBHelper.getHelper(context).insertRemoteServerIDs(
				serverIDs);
		return count == inserted;
	}

	/**
	 * Same insert and count check as appendRemoteServerIDs.
	 */
	public static boolean addRemoteServerIDs(Context context, long[] serverIDs) {
		int count = serverIDs.length;
		int inserted = HolaDBHelper.getHelper(context).insertRemoteServerIDs(
				serverIDs);
		return count == inserted;
	}

	public static HashSet<Long> getPendingRemoteServerIDs(Context context) {
		return HolaDBHelper.getHelper(context).getAllPendingRemoteServerIDs();
	}

	/**
	 * Starts the service only for the default SMS notifier and only when the database reports
	 * queued IDs.
	 */
	public static void startIfNeeded(Context context) {
		if(MessagingUtils.isDefaultSmsAppNotifier(context)) {
			boolean havePending = HolaDBHelper.getHelper(context).areRemoteSendingIDsPending();
			if (havePending) {
				Utils.startService(context, RemoteSIMSendingService.class);
			}
		}
	}

	/**
	 * Starts the service without checking whether any IDs are queued.
	 */
	public static void startWork(Context context) {
		if(MessagingUtils.isDefaultSmsAppNotifier(context))
			Utils.startService(context, RemoteSIMSendingService.class);
	}

}
