/*
 * Runs two-way message synchronization with the server as a started Android service whose work
 * happens on one background HandlerThread. onStartCommand posts each start intent to
 * ServiceHandler, or, while a pass is running, only records that more work arrived; ServiceHandler
 * hands posted intents to onNewIntent. performSync builds a SyncRequest from local and telephony
 * data, sends it through Connector, and handleResponse writes associations, web messages,
 * deletions and scheduled messages back locally. Each pass either restarts the service with the
 * same extras or finishes and schedules the next sync, while a stored sync phase advances from
 * downlink to uplink to normal.
 */
package com.talvaren.client.sync;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.App;
import com.talvaren.client.BugsenseTracking;
import com.talvaren.client.DefaultSMSPrivilegeException;
import com.talvaren.client.ErrorItem;
import com.talvaren.client.Prefs;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.DeviceError;
import com.talvaren.client.connect.ProviderUnavailableException;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.connect.sync.SyncScheduler;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.conversation.ScheduledConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.data.UnreadCountCache;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.ScheduledMessage;
import com.talvaren.client.entity.ScheduledRecipientList;
import com.talvaren.client.qreply.ui.QuickReply;
import com.talvaren.client.service.ContactUploadService;
import com.talvaren.client.service.MonitorService;
import com.talvaren.client.service.RemoteSIMSendingService;
import com.talvaren.client.sync.utils.SyncHelper;
import com.talvaren.client.sync.utils.WebMessageList;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.activity.TwoBaseUpgradeActivity;
import com.talvaren.client.ui.fragment.preference.PreferencesActivity;
import com.talvaren.client.util.Average;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.NotificationHandler;
import com.talvaren.client.util.StopWatch;
import com.talvaren.client.util.Utils;
import com.talvaren.client.util.WebAssociationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncoService extends Service {
	
	/**
	 * Preference key holding the current sync phase in the SYNC_PREFERENCES file; read by
	 * getSyncPhase and written by setSyncPhase and progressSyncPhase.
	 */
	private static final String KEY_SYNC_PHASE = "com.talvaren.client.sync_phase"; 
	public static final String SYNC_PREFERENCES = "com.talvaren.client.SYNC_PREFERENCES";
	/**
	 * Name of the file read by getOfflineDeletedServerIDs; the IDs it lists are sent with
	 * non-downlink requests and removed from it once a response arrives.
	 */
	public static final String CACHE_DELETED_SERVERIDS = "deletedSMS.dat";
	private static final String MPS = "MPS";
	
	/**
	 * Phases are stored as these ints. A pass in DOWNLINK or UPLINK forces a sync and, when it
	 * ends with nothing left, advances to the next phase and restarts, so a device goes through 0,
	 * 1, 2 over successive passes.
	 */
	public static final int SYNC_PHASE_DOWNLINK = 0;
	public static final int SYNC_PHASE_UPLINK = 1;
	public static final int SYNC_PHASE_NORMAL = 2;
	
	private static final String TAG = SyncoService.class.getSimpleName();
	private static final String TAG_START = TAG + "/Start";
	private static final String TAG_REQUEST =  TAG + "/Request";
	private static final String TAG_RESPONSE =  TAG + "/Response";
	private static final String TAG_SAVE =  TAG + "/Save";
	private static final String TAG_DUPLICATE =  TAG + "/Duplicate";
	/**
	 * Compile-time switches for extra logging and debugging; all false here.
	 */
	private static final boolean LOG_SAVEWEBMESSAGES = false;
	private static final boolean LOG_REQUEST = false;
	
	private static final boolean DEBUG = false;
	
	/**
	 * ID of the foreground notification shown by runOnForeground.
	 */
	private static final int ONGOING_NOTIFICATION_ID = 650;

	/**
	 * Static so other components can read it through isServiceWorking and showSyncProgress; set
	 * true while onNewIntent runs a pass and cleared when the pass ends, restarts, finishes or the
	 * service is destroyed. It is read on the main thread by onStartCommand and written on the
	 * handler thread.
	 */
	private static boolean isServiceWorking = false;
	/**
	 * Latched to true by any user-triggered start during a run, including starts that arrive while
	 * a pass is busy, and cleared only by finishUpService; the state broadcasts and
	 * showSyncProgress read it.
	 */
	private static boolean mIsUserTriggered = false;

	/**
	 * Created lazily by createWakeLock before the network call and released when the service
	 * finishes or is destroyed; it is not reference counted, so one release drops it however many
	 * times it was acquired.
	 */
	private PowerManager.WakeLock mWakeLock;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	
	private static final int EVENT_QUIT = 100;
	private static final int EVENT_NEW_INTENT = 101;

	/**
	 * Set by onStartCommand when a start arrives mid-pass; reset at the start of performSync, so
	 * only starts received during the current pass force a restart.
	 */
	private boolean hasMoreData = false;
	/**
	 * Guards runOnForeground so startForeground is called once per run; cleared by finishUpService
	 * and onDestroy.
	 */
	private boolean isRunningOnForeground = false;
	
	/**
	 * StopWatch timings (disabled in onCreate) and a running average of messages saved per
	 * millisecond, both dumped in onDestroy.
	 */
	private StopWatch mWatch;
	private Average mAverage;
	/**
	 * Started-only service; binding is not supported, so null is returned.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// All sync work is serialized on this single thread, so onNewIntent never runs for two
		// intents at once; the looper is quit in onDestroy.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mWatch = new StopWatch(TAG);
		mWatch.setEnabled(false);
		mWatch.setLevel(Log.INFO);
		mAverage = new Average();
		duplicateTimeLost = 0;
	}
	

	/**
	 * Returns the static flag only; isServiceRunning also clears it when the system reports the
	 * service is not running.
	 */
	public static boolean isServiceWorking() {
		return isServiceWorking;
	}
	

	/**
	 * Asks the system whether the service is running and, when it is not, clears the static
	 * working flag so a stale true does not survive.
	 */
	public static boolean isServiceRunning(Context context) {
		boolean isRunning = Utils.isServiceRunning(context,
				SyncoService.class);
		if (!isRunning) {
			isServiceWorking = false;
		}
		return isRunning;
	}

	/**
	 * Writes the phase with commit, which writes synchronously and returns whether the write
	 * succeeded.
	 */
	public static boolean setSyncPhase(Context context, Integer phase) {
		SharedPreferences sp = context.getSharedPreferences(SYNC_PREFERENCES,
				0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(KEY_SYNC_PHASE, phase);
		return editor.commit();
	}
	
	public static int getSyncPhase(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences(SYNC_PREFERENCES,
				0);
		// Defaults to SYNC_PHASE_DOWNLINK when no phase is stored, so a device with no saved phase
		// starts with a forced downlink pass.
		return sp.getInt(KEY_SYNC_PHASE, SYNC_PHASE_DOWNLINK);
	}

	/**
	 * Called on the main thread for every start. While a pass is working the intent itself is
	 * dropped: only hasMoreData and the user-triggered latch are updated, and the running pass
	 * restarts itself afterwards. Otherwise the intent and its start ID are posted to the handler
	 * thread. START_STICKY asks the system to recreate the service if it is killed; a recreated
	 * start with a null intent posts nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Shares this lock with the end of onNewIntent, so a start either lands before the restart
		// check there and is seen through hasMoreData, or after the flags are reset and is posted
		// as a new message.
		synchronized (this) {
		if (isServiceWorking) {
			hasMoreData = true;
			
			if (intent != null) {
				boolean isUserTriggered = intent.getBooleanExtra(
						Intents.EXTRA_IS_USER_TRIGGERED, false);
				if (isUserTriggered && !mIsUserTriggered) {
					mIsUserTriggered = isUserTriggered;
				}
			}
			
		} else {
			if (intent != null) {
				Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
				msg.arg1 = startId;
				msg.obj = intent;
				mServiceHandler.sendMessage(msg);
			}
		}
		}
		
		return START_STICKY;
	
	}
	
	/**
	 * Promotes the service to the foreground with the sync notification, at most once until
	 * isRunningOnForeground is cleared.
	 */
	private void runOnForeground() {
		if (!isRunningOnForeground) {
			isRunningOnForeground = true;
			startForeground(ONGOING_NOTIFICATION_ID, NotificationHandler.getSyncNotification(this, true));
		}
	}
	

	/**
	 * Runs one sync pass on the handler thread; serviceID is received but not read here. Passes in
	 * the downlink or uplink phase always run in the foreground, while a normal pass does so only
	 * when its flags ask for a notification, which performSync checks.
	 */
	public void onNewIntent(Intent intent, int serviceID) {
		int syncPhase = getSyncPhase(this);
		if (syncPhase != SYNC_PHASE_NORMAL && !isRunningOnForeground) {
			runOnForeground();
		}
		
		isServiceWorking = true;
		
		// True means performSync has already sent a restart intent; false means the pass ended and
		// the service should wind down unless another start arrived.
		boolean restart = performSync(intent, syncPhase);
		synchronized (this) {
			// A start that arrived after the restart decision is picked up here.
			if (!restart && hasMoreData) {
				restartService(intent);
				restart = true;
			}
			if (!restart) {
				// Only the finishing path releases the wake lock here; on restart it stays held
				// into the next pass, and onDestroy releases it otherwise.
				releaseWakeLock();
				finishUpService();
			}
		}
		// Contact upload is triggered only on the restart path, and because restartService copies
		// the extras, the contacts flag is carried onto the new intent too.
		if (restart) {
			if (!isUserOut()) {
				if (isContactSyncIntent(intent)) {
					ContactUploadService.uploadNow(this, 0, true);
				}
			}
			
		}
		// Cleared again even on the restart path, so the next posted intent starts from a
		// non-working state.
		isServiceWorking = false;
		return;
		
	}
	
	/**
	 * Tests one bit of the flags extra. Example: flags 5 (force sync 1 plus contacts 4) gives 5 &
	 * 4 = 4, so true; flags 3 gives 0, so false.
	 */
	private boolean isContactSyncIntent(Intent intent) {
		return ((intent.getIntExtra(Intents.EXTRA_SYNC_FLAGS, 0) & Intents.SYNCFLAG_CONTACTS_NEXT) 
				== Intents.SYNCFLAG_CONTACTS_NEXT);
	}
	
	
	/**
	 * Returns true only when it has called restartService. Early returns for a logged-out user, an
	 * empty non-forced request or a request with messages but no conversations skip both the
	 * restart and the completion broadcast; a null request or a failed network call falls through
	 * to onSyncCompleted. Exceptions other than the two caught around Connector.sync propagate to
	 * the handler thread.
	 */
	private boolean performSync(Intent intent, int syncPhase) {
		
		// The latch is also updated here because the intent may be a posted one that
		// onStartCommand did not inspect.
		boolean isUserTriggered = intent.getBooleanExtra(
				Intents.EXTRA_IS_USER_TRIGGERED, false);
		if (isUserTriggered && !mIsUserTriggered) {
			mIsUserTriggered = isUserTriggered;
		}
		
		boolean restartService = false;
		// Reset here so only starts that arrive during this pass count as more work.
		hasMoreData = false;
		boolean forceSync = false;
		boolean hardSync = false;
		
		// Flags arrive as a bit mask: 1 force sync, 2 hard sync, 4 contacts next, 8 notification;
		// several may be set together.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			int flags = bundle.getInt(Intents.EXTRA_SYNC_FLAGS, 0);
			if (flags != 0) {
				forceSync = (flags & Intents.SYNCFLAG_FORCESYNC) == Intents.SYNCFLAG_FORCESYNC;
				hardSync = (flags & Intents.SYNCFLAG_HARDSYNC) == Intents.SYNCFLAG_HARDSYNC;
				boolean notification = (flags & Intents.SYNCFLAG_NOTIFICATION) == Intents.SYNCFLAG_NOTIFICATION; 
				if (notification) {
					runOnForeground();
				}
			}
		}
		
		
		if (isUserOut()) return false;
			
		// Any exception from buildRequest, such as an SQLiteException, is logged and leaves the
		// request null, which ends the pass without a restart.
		SyncRequest request = null;		
		try {
			request = buildRequest(forceSync, hardSync);
		} catch (Exception e) {
			BugsenseTracking.log(this, TAG, "Unable to create request", e);
		}
		
		if (request != null) {
			if (isUserOut()) return false;
			
			
			// Forced requests go out even when empty, so the server can still send down its
			// changes.
			if (!request.isForcedSync() && request.isEmpty()) {
				Logger.w(TAG, "The request contains no messages, and this is not a forced sync - Bail");
				return false;
			}

			// Conversation containers are built for both kinds of outgoing messages before
			// sending; a non-forced request with messages but none of these conversations is
			// abandoned below.
			if (request.hasSyncedMessages()) {
				Set<WebThread> threads = request.buildSyncedThreads(this);
				request.addConversations(threads);
			}

			if (request.hasWebMessages()) {
				Set<WebThread> threads = request.buildWebThreads(this);
				request.addConversations(threads);
			}
			
			if (!request.isForcedSync() && request.getTotalMessageCount() > 0 
					&& !request.hasConversations()) {
				return false;
			}
			
			SyncResponse responce = null;
			
			try {
				// The started broadcast goes out before the wake lock is taken; the lock keeps the
				// CPU running through the blocking Connector.sync call.
				onSyncStarted(isUserTriggered);
				createWakeLock();
				acquireWakeLock();
				mWatch.lap("Started Connection");
				
				responce = Connector.sync(this, request);
				mWatch.lap("Connection Done");
			} catch (SoapFaultException e) {
				onSyncStopped(mIsUserTriggered, e.getError());
				responce = null;
			} catch (ProviderUnavailableException e) {
				BugsenseTracking.log(this, TAG, "Unable to create request", e);
				DeviceError item = new DeviceError(-1);
				onSyncStopped(mIsUserTriggered, item);
			}
			
			// Outgoing state is cleared as soon as a response exists, before handleResponse runs:
			// sent deleted IDs leave the offline cache and sent messages get dirty = 0, so a later
			// failure in handling does not resend them.
			if (responce != null) {
				if (request.hasDeletedServerIDs()) {
					//Remove from local storage
					HolaUtils.removeOfflineDeletedServerIDs(this, request.getDeletedServerIDs());
				}
				
				if (request.hasSyncedMessages()) {
					HolaDBHelper.getHelper(this).updateSyncedMessagesDirtyValue("device_sms_id", 
							request.getReferencedDeviceMessages(), 0);
				}
				
				if (request.hasWebMessages()) {
					HolaDBHelper.getHelper(this).updateWebMessagesDirtyValue("sms_id", 
							request.getReferencedWebMessages(), 0);
				}
				
				// The success flag is cleared for the duration of handling and set again only when
				// handling succeeds. If handling fails or the process dies, the next pass sees
				// false and runs the duplicate check, just as a downlink pass always does.
				boolean wasLastSyncSuccess = Prefs.getLastSyncSuccess(this);
				if (wasLastSyncSuccess) {
					Prefs.setLastSyncSuccess(this,false);
				}
				
				
				// The observer toggle is turned off while the response is written and turned back
				// on only after success, so after a failed handling it stays off until a later
				// pass succeeds.
				setObserver(false);

				//Handle the response
				boolean success = false;
				try {
					// Example: a normal-phase pass after a successful one passes false and skips
					// the device-list duplicate search; a downlink pass, or any pass after a
					// failure, passes true.
					success = handleResponse(request.getPhase() == SYNC_PHASE_DOWNLINK || !wasLastSyncSuccess, request, responce);
				} catch (Exception e) {
					BugsenseTracking.log(this, TAG, "Unable to handle response", e);
					DeviceError item = new DeviceError(-1);
					onSyncStopped(mIsUserTriggered, item);
					success = false;
				}
				if (success) {
					// The server's to-time becomes the starting point of the next request, so a
					// failed handling leaves the window unchanged and it is requested again.
					Prefs.setLatestSyncServerTimestamp(this, responce.getToTime());
					if (request.isHardSync()) {
						Prefs.setLastHardSMSCheck(this, System.currentTimeMillis());
					}
					Prefs.setLastSyncSuccess(this,true);
					
					setObserver(true);
					MonitorService.resetChanged();
					
					// Restart if the server has more, a start arrived during the pass, or the
					// request hit capacity and left messages to upload.
					restartService = responce.hasMoreData()||hasMoreData||request.hasMoreToUpload();

					// With nothing left in the current phase, a downlink or uplink pass advances
					// to the next phase and runs again; a normal pass stops here.
					if (!restartService) {
						int currentPhase = request.getPhase();
						if (currentPhase != SYNC_PHASE_NORMAL){
							progressSyncPhase(currentPhase);
							restartService = true;
						}
					}
				}
			}
		}
		
		
		// A restart skips the completion broadcast; the last pass of a chain sends it.
		if (restartService) {
			restartService(intent);
			return true;
		} else {
			onSyncCompleted(mIsUserTriggered);
			return false;
		}
	}
	
	/**
	 * Logs a response's time window, counts and any skipped messages at verbose level, the skipped
	 * count at error level.
	 */
	private void printResponce(SyncResponse responce) {
		Logger.v(TAG_RESPONSE, "From         : " + responce.getFromTime());
		Logger.v(TAG_RESPONSE, "To           : " + responce.getToTime());
		Logger.v(TAG_RESPONSE, "Has more Data: " + responce.hasMoreData());
		Logger.v(TAG_RESPONSE, "New Messages: " + responce.getTotalMessageCount());
		int skippedCount = responce.getSkippedCount();
		if (skippedCount > 0) {
			Logger.e(TAG_RESPONSE, "Skipped: " + skippedCount);
		}
		Logger.v(TAG_RESPONSE, "Deleted Messages: " + responce.getDeletedServerIDsCount());
		Logger.v(TAG_RESPONSE, "Associations: "+responce.getAssosiationsCount());
		Logger.v(TAG_RESPONSE, "Scheduled Messages: "+responce.getScheduledMessagesCount());
		Logger.v(TAG_RESPONSE, "Canceled Scheduled: "+responce.getCanceledScheduledCount());
	}
	
	/**
	 * Logs a request's phase, message count and whether more remains to upload.
	 */
	private void printRequest(SyncRequest request) {
		Logger.v(TAG_REQUEST, "Phase (" + request.getPhase() + ")");
		Logger.v(TAG_REQUEST, "MessageCount           : " + request.getTotalMessageCount());
		Logger.v(TAG_REQUEST, "Has more To Upload: "+ request.hasMoreToUpload());
	}
	
	/**
	 * Passes the force-sync flag and the tracking state to MonitorService; performSync decides
	 * when each state is set.
	 */
	private void setObserver(boolean trackMessages) {
		MonitorService.toggleObserver(this, Intents.SYNCFLAG_FORCESYNC, trackMessages);
	}
	
	/**
	 * Applies the response in a fixed order: associations first, so uploaded device messages are
	 * linked before web messages are matched; then web messages, server deletions, canceled
	 * scheduled messages and new scheduled messages. The login state is rechecked between steps; a
	 * logout, or a DefaultSMSPrivilegeException from saving messages, returns false, so the caller
	 * neither records success nor moves the server timestamp.
	 */
	private boolean handleResponse(boolean duplicateCheck, SyncRequest request, SyncResponse responce) {
		boolean handled = false;
		if (isUserOut()) { return handled; };

		if (responce.hasAssosiations()) {
			saveAssociations(request.getSyncedMessages(),
					responce.getAssosiations());
			
		}
		if (isUserOut()) { return handled; };
		
		if (responce.hasMessages()) {
			try {
				saveWebMessages(responce, duplicateCheck);
			} catch (DefaultSMSPrivilegeException e) {
				return handled;
			}
		}
		
		if (isUserOut()) { return handled; };
		
		if (responce.hasDeletedMessages()) {
			removeWebMessages(responce.getDeletedServerIDs());
			broadcastWebMessagedUpdated();
		}
		
		if (isUserOut()) { return handled; };
		
		// Both scheduled steps can set this flag, and one broadcast covers them.
		boolean changeScheduled = false;
		if (responce.hasDeletedScheduled()) {
			changeScheduled = removeCanceledScheduledMessages(responce
					.getDeletedScheduledIDs());
		}

		if (isUserOut()) { return handled; };
		
		if (responce.hasScheduledMessages()) {
			changeScheduled = true;
			saveScheduledMessages(responce.getScheduledMessages());
		}

		if (changeScheduled) {
			broadcastScheduledChanged();
		}
		
		if (isUserOut()) { return handled; };
		
		handled = true;
		return handled;

	}
	
	/**
	 * Total nanoseconds spent searching the device list for duplicates over the life of this
	 * service; logged in onDestroy.
	 */
	private long duplicateTimeLost = 0l;
	/**
	 * Writes every message of the response's threads. Each message is matched in this order: an
	 * existing web_smss row; a synced_sms association whose telephony message still has a matching
	 * date; and, when duplicateCheck is set, an unlinked telephony message found in the device
	 * list. An unmatched message is inserted into web_smss; a matched one has changed type, desc
	 * or read state written to web_smss or, if device-linked, to the telephony provider.
	 * Notifications and the unread list are updated after the transaction.
	 */
	private void saveWebMessages(SyncResponse responce, boolean duplicateCheck) throws DefaultSMSPrivilegeException {
		LongSparseArray<WebThread> threads = responce.getWebThreads();

		HolaDBHelper dbHelper = HolaDBHelper.getHelper(this);
		// Thread rows are stored before, and outside of, the message transaction below.
		dbHelper.insertOrUpdateThreads(threads);
		
		
		int threadSize = 0;
		int messageSize  = 0;
		
		WebThread thread = null;
		WebMessage webMessage;
		WebMessage storedMessage;
		
		threadSize = threads.size();
		SQLiteDatabase db = dbHelper.getDB();
		
		
		// Device message IDs already linked to server messages are excluded from duplicate
		// matching, and every device message matched in this call is added too, so no device
		// message is paired with two server messages.
		Set<Long> handledDeviceIDs = new HashSet<Long>();
		Set<Long> ids = dbHelper.getSyncedDeviceIDs();
		if (ids!=null) {
			handledDeviceIDs.addAll(ids);
		}
		
		// The device list covers the response's from/to window; entries are removed from it as
		// they match.
		WebMessageList deviceMessages = SyncHelper.queryDeviceMessagesList(
				this, responce.getFromTime(), responce.getToTime(), 1000l, handledDeviceIDs);
		
		/**
		 * Checking for unread messages
		 */
		List<Long> unreadServerIDs = new ArrayList<Long>();
		// New incoming unread messages go into both lists; device-linked unread ones only into
		// unreadServerIDs, so they count as unread but are not passed to QuickReply.
		List<WebMessage> toBeNotified = new ArrayList<WebMessage>();
		
		// Locking the helper and wrapping all threads in one transaction makes other code
		// synchronizing on it wait, and an SQLiteException rolls every message insert and update
		// back.
		synchronized (dbHelper) {
			long messageStartTime;
			try {
				db.beginTransaction();
				// These ContentValues are reused across the loop; the web ones are cleared before
				// each use, while syncedSMSValues keeps dirty = 0 set once and has its other five
				// keys overwritten on every insert.
				ContentValues webSMSValues = new ContentValues(10);
				
				ContentValues webSMSUpdateValues = new ContentValues(3);
				
				ContentValues syncedSMSValues = new ContentValues(6);
				ContentValues syncedSMSUpdateValues = new ContentValues(3);
				syncedSMSValues.put("dirty", 0);

				for (int i = 0; i < threadSize; i++) {
					messageStartTime = System.nanoTime();
					// Threads are walked in the sparse array's key order, not in the server's
					// order.
					thread = threads.get(threads.keyAt(i));
					
					// Set when a telephony message in this thread is changed, so the provider's
					// conversation is refreshed once per thread rather than per message.
					boolean isTelephonyThreadDirty = false;
					messageSize = thread.getMessageCount();
					for (int j = 0; j < messageSize; j++) {

						// The break leaves only this thread's loop; later threads break at once
						// too, and the transaction is still marked successful with what was
						// written.
						if (isUserOut()) { break; };
						
						
						webMessage = thread.getMessage(j);
						storedMessage = WebSMSQueryHelper.queryMessage(db,
								webMessage.getWebSMSID());

						if (storedMessage == null) {
							// queryForDeviceID returns -1 when no association exists.
							long deviceID = SyncedSMSQueryHelper.queryForDeviceID(db, webMessage.getWebSMSID());
							if (deviceID != -1) {
								WebMessage telephonyMEssage = SyncedSMSQueryHelper
										.queryMessageFromProvider(this, deviceID);
								// The association is kept only when the telephony message still
								// exists and its date matches the server's; otherwise the stale
								// association is removed and the message falls through to the next
								// check.
								if (telephonyMEssage != null
										&& telephonyMEssage.compareDateAsDuplicate(webMessage
										.getDate())) {
									storedMessage = telephonyMEssage;
									storedMessage.setWebSMSID(webMessage.getWebSMSID());
									storedMessage.setOwnerID(webMessage.getOwnerID());
								} else {
									Logger.w(TAG_SAVE,"Synced message "+webMessage.getWebSMSID()+" replaced! Removing association");
									SyncedSMSQueryHelper.deleteIfFound(db, deviceID);
								}
							}
							

						}

						
						
						if (storedMessage == null) {
							// deviceMessages may be null, in which case no duplicate search is
							// done.
							if (duplicateCheck && deviceMessages != null) {
								long start = System.nanoTime();
								WebMessage deviceMatch = null;
								int posDuplicate = deviceMessages.indexOfDuplicate(webMessage);
								if (posDuplicate != -1) {
									// Removing the match prevents a second server message in the
									// same response from claiming the same device message.
									deviceMatch = deviceMessages.remove(posDuplicate);
								}
								long done = System.nanoTime() - start;
								duplicateTimeLost += done;
								
								if (deviceMatch != null) {
									storedMessage = deviceMatch;
									Logger.v(TAG_SAVE, "Duplicate match: "+webMessage.getWebSMSID());
		
									storedMessage.setWebSMSID(webMessage.getWebSMSID());
									storedMessage.setOwnerID(webMessage.getOwnerID());
		
									syncedSMSValues.put("device_sms_id",
											storedMessage.getDeviceSMSID());
									syncedSMSValues.put("owner_device_ID",
											webMessage.getOwnerID());
									syncedSMSValues.put("device_threadID",
											storedMessage.getDeviceThreadID());
									syncedSMSValues.put("sms_timestamp",
											webMessage.getDate());
									syncedSMSValues.put("server_sms_id",
											webMessage.getWebSMSID());
		
									// A new association row links the device message to the server
									// ID; nothing goes into web_smss for it, because storedMessage
									// is now set.
									if (db.insert("synced_sms", "null", syncedSMSValues) != -1) {
										Logger.w(TAG_SAVE, "Saved synced message: " + syncedSMSValues);
		
									} else {
										Logger.e(TAG_SAVE, "Couldn't save "+webMessage.getWebSMSID());
									}
									
								}
							}
						}
						
						
								
						// Still unmatched: the server message has no local copy, so it is stored
						// as a web-only row.
						if (storedMessage == null) {
							webSMSValues.clear();

							webSMSValues.put("sms_id",
									webMessage.getWebSMSID());
							webSMSValues.put("device_id",
									webMessage.getOwnerID());
							webSMSValues.put("web_thread_id",
									webMessage.getWebThreadID());

							webSMSValues.put("sms_type_id",
									webMessage.getType());
							webSMSValues.put("address_from",
									webMessage.getAddressFrom());
							webSMSValues.put("address_to",
									webMessage.getAddressTo());
							webSMSValues.put("desc",
									webMessage.getDesc());
							webSMSValues.put("text",
									webMessage.getBody());
							webSMSValues.put("msts",
									webMessage.getDate());
							webSMSValues.put("read",
									webMessage.getRead());
							webSMSValues.put("sms_method_id",
									webMessage.getSendingMethod());
							long newID = db.insert("web_smss", "null", webSMSValues);
							

							Logger.w(TAG_SAVE, "Inserted ["+newID+"]"+webMessage.getWebSMSID()+" values: "+webSMSValues);
							
							// Only incoming unread messages that are new to the device are queued
							// for notification.
							if (webMessage.isIncoming() && !webMessage.isRead()) {
								unreadServerIDs.add(webMessage.getWebSMSID());
								toBeNotified.add(webMessage);
							}
							
						} else {

							webSMSUpdateValues.clear();
							
							// A device SMS ID of -1 marks a web-only stored message, whose changes
							// go to web_smss; any other value means the copy lives in the
							// telephony provider.
							if (storedMessage.getDeviceSMSID() == -1) {

								if (storedMessage.getType() != webMessage.getType()) {
									webSMSUpdateValues.put("sms_type_id",
											webMessage.getType());
								}
								if (storedMessage.getDesc() != webMessage.getDesc()) {
									webSMSUpdateValues.put("desc",
											webMessage.getDesc());
								}
								
								if (storedMessage.getRead() != webMessage.getRead()) {
									webSMSUpdateValues.put("read",
											webMessage.getRead());
								}
								
								// Nothing is written when all three fields match; success means
								// exactly one row changed.
								if (webSMSUpdateValues.size() > 0) {

									boolean success = 1 
											== db.update("web_smss",
													webSMSUpdateValues,
													"sms_id = "
															+ webMessage.getWebSMSID(), null);
									Logger.w(TAG_SAVE, "Updated ("+success+")"+webMessage.getWebSMSID()+"values:" + webSMSUpdateValues);

								}
							} else {
								
								// For provider rows a changed desc is written as the server's
								// device status, and read is also written to seen where the
								// platform supports that column.
								syncedSMSUpdateValues.clear();
								
								if (storedMessage.getType() != webMessage.getType()) {
									syncedSMSUpdateValues.put(TelephonyWrapper.Sms.TYPE,
											webMessage.getType());
								}
								if (storedMessage.getDesc() != webMessage.getDesc()) {
									syncedSMSUpdateValues.put(TelephonyWrapper.Sms.STATUS,
											webMessage.getDeviceStatus());
								}
								
								if (storedMessage.getRead() != webMessage.getRead()) {
									syncedSMSUpdateValues.put(TelephonyWrapper.Sms.READ,
											webMessage.getRead());
									if (TelephonyWrapper.Compatibility.supportsSeen()) {
										syncedSMSUpdateValues.put(TelephonyWrapper.Sms.SEEN,
												webMessage.getRead());
									}
								}
								if (syncedSMSUpdateValues.size() > 0) {
									// Only an update the wrapper reports as successful marks the
									// thread dirty.
									if (TelephonyWrapper.Sms.updateMessage(getContentResolver(),
											storedMessage.getDeviceMessageUri(), syncedSMSUpdateValues)) {
										isTelephonyThreadDirty = true;
										Logger.w(TAG_SAVE, "Updated stored message: "+ webMessage.getWebSMSID());
									}
								}
								
								if (storedMessage.getDeviceSMSID() != -1 && webMessage.isIncoming() && !webMessage.isRead()) {
									unreadServerIDs.add(webMessage.getWebSMSID());
								}
							}
							
							
							
							

						}
						
						// Records device IDs matched by any route, keeping later duplicate
						// searches from reusing them.
						if (storedMessage != null && storedMessage.getDeviceSMSID() != -1) {
							handledDeviceIDs.add(storedMessage.getDeviceSMSID());
							Logger.v(TAG_SAVE, "Added "+storedMessage.getDeviceSMSID()+"(d) to handled");
						}
						
					}

					
					// A thread with no conversation container gets one built from its addresses;
					// the update broadcast then goes out once per thread.
					if (ConversationsManager.getInstance().getWebConversationContainer(thread.getThreadID()) == null) {
						WebConversation newCover = new WebConversation(thread.getThreadID(), 0, null,
								PhoneContact.toPhoneContacts(thread.getAddresses()), 1);
						ConversationsManager.getInstance().appendConversation(newCover);
					}
					broadcastWebMessagedUpdated();

					if (isTelephonyThreadDirty) {
						TelephonyWrapper.Threads.updateConversation(this, thread.getThreadID());
						Logger.i(TAG_SAVE, "Thread was dirty. Updating conversation");
					}
					
					// Messages per millisecond for this thread. Elapsed nanoseconds are
					// converted to fractional milliseconds first: 50 messages in 25,000,000 ns
					// give 50 / 25 = 2.0.
					long elapsedNanos = System.nanoTime() - messageStartTime;
					float messagesPerMs = (float)messageSize/(elapsedNanos/1000000f);
					mAverage.add(messagesPerMs);
				}
				// Reached only if no SQLiteException was thrown; endTransaction then commits, and
				// otherwise rolls back.
				db.setTransactionSuccessful();
				Logger.d(TAG_SAVE, "Transaction successful!");

			} catch (SQLiteException e) {
				Logger.log(e);
				
				Logger.e(TAG_SAVE, "Transaction failed...");
				// The exception is rethrown after logging, so performSync's catch reports the
				// failure and no success is recorded.
				throw e;
			} finally {
				db.endTransaction();
			}
		}
		// A logout during the transaction skips the notification work, though the committed rows
		// remain.
		if (isUserOut()) { return; };
		
		// The unread cache is refreshed, and QuickReply tried, only when new unread incoming
		// messages were inserted.
		if (!toBeNotified.isEmpty()) {
			UnreadCountCache.getInstance().refresh();
			
			if (PreferencesActivity.isQuickReplyAllowed(this)) {
				Logger.i(TAG_RESPONSE, "Attempting to open QuickReply for " + toBeNotified);
				QuickReply.tryDisplayingWebMessages(this, toBeNotified);
			}
		}
		
		if (!unreadServerIDs.isEmpty()) {
			Logger.i(TAG_RESPONSE, "Adding to unread "+unreadServerIDs);
			HolaUtils.addToUnreadIDs(this, unreadServerIDs);
		}
		

		if (PreferencesActivity.areNotificationsAllowed(this)) {
			Logger.i(TAG_RESPONSE, "Updating unread notifications");
			// Sound plays only in the normal phase and only for new unread incoming messages, so
			// downlink and uplink passes update notifications silently.
			boolean sound = 
					(responce.getPhase() == SyncoService.SYNC_PHASE_NORMAL) 
					&& !toBeNotified.isEmpty();
			NotificationHandler.forIncomingMessages(this, sound);
		}
	
	}
	

	
	
	
	/**
	 * Returns false only when the insert throws an SQLiteException; conversations are appended
	 * only when at least one row was added.
	 */
	private boolean saveScheduledMessages(List<ScheduledMessage> scheduledMessages) {
		
		HolaDBHelper helper = HolaDBHelper.getHelper(this);
		
		boolean saved = false;
		int result = 0;
		try {
			result = helper.addScheduledMessages(scheduledMessages);
		} catch (SQLiteException e) {
			Logger.log(e);
			return false;
		}
		saved = result > 0;
		
		if (saved) {
			List<ScheduledConversation> scheduledConversations = buildScheduledConversations(scheduledMessages);
			
			ConversationsManager.getInstance().appendConversations(scheduledConversations);
		}
		
		return true;
		
	}

	/**
	 * Groups scheduled messages by session ID: every message adds its recipient, and the first
	 * message seen per session supplies the date and snippet. Example: messages to A and B in
	 * session 7 and to C in session 9 give two conversations, session 7 holding A and B. Output
	 * order follows the HashMap, not the input.
	 */
	private List<ScheduledConversation> buildScheduledConversations(List<ScheduledMessage> scheduledMessages) {
		HashMap<Long, ScheduledRecipientList> cachedSchedRecipLists = new HashMap<Long, ScheduledRecipientList>();
		HashMap<Long, ScheduledMessage> cachedScheduledMessages = new HashMap<Long, ScheduledMessage>();
		
		ScheduledRecipientList schedRecipList;
		for (ScheduledMessage scheduledMessage : scheduledMessages) {
			long sessionID = scheduledMessage.getSessionID();
			schedRecipList = cachedSchedRecipLists.get(sessionID);
			if (schedRecipList == null) {
				schedRecipList = new ScheduledRecipientList(sessionID);
				cachedSchedRecipLists.put(sessionID, schedRecipList);
			}
			
			schedRecipList.add(new PhoneContact(scheduledMessage.getTo()));
			if (!cachedScheduledMessages.containsKey(sessionID)) {
				cachedScheduledMessages.put(sessionID, scheduledMessage);
			}
		}

		List<ScheduledConversation> scheduledConvs = new ArrayList<ScheduledConversation>(cachedSchedRecipLists.size());
		for (Map.Entry<Long, ScheduledRecipientList> mapEntry : cachedSchedRecipLists.entrySet()) {
			long session = mapEntry.getKey();
			ScheduledRecipientList value = mapEntry.getValue();
			
			ScheduledMessage scheduledMsg = cachedScheduledMessages.get(session);
			long dateUpdated = scheduledMsg.getDateUpdated();
			String snippet = scheduledMsg.getText();
			
			ScheduledConversation scheduledConversation = new ScheduledConversation(session, value, dateUpdated, snippet);
			scheduledConvs.add(scheduledConversation);
		}
		return scheduledConvs;
	}

	
	/**
	 * Session IDs are collected before the rows are removed; their conversations are dropped only
	 * when at least one row was removed. An SQLiteException returns false.
	 */
	private boolean removeCanceledScheduledMessages(List<Long> canceledScheduledIDs) {
		boolean success = false;
		HolaDBHelper helper = HolaDBHelper.getHelper(this);
		try {
			Set<Long> canceldSessionIDs = helper.getSessionIDsOf(canceledScheduledIDs);
			if (helper.removeCanceledScheduled(canceledScheduledIDs) > 0) {
				success = true;
			}
			
			if (success) ConversationsManager.getInstance().removeSessionIDs(canceldSessionIDs);
			
			
		} catch (SQLiteException e) {
			return false;
		}
		
		return success;
	}
	
	
	/**
	 * For server-deleted messages, linked telephony messages are removed only when this app is the
	 * default SMS app, each failure logged and skipped. The associations are then deleted and
	 * their IDs taken out of the list, and the remaining IDs are deleted from web_smss. Example:
	 * IDs 10, 11, 12 with only 11 linked remove the synced_sms row for 11 and the web_smss rows
	 * for 10 and 12.
	 */
	private boolean removeWebMessages(List<Long> removedServerIDs) {
		HolaDBHelper helper = HolaDBHelper.getHelper(this);
		List<SyncedAssociation> associations = helper.getAssociationsFromServerID(removedServerIDs);
		
		if (associations != null && MessagingUtils.isDefaultSmsApp(this)){
			int assocCount = associations.size();
			SyncedAssociation assoc;
			for (int i = 0; i < assocCount; i++) {
				assoc = associations.get(i);
				try {
					TelephonyWrapper.Sms.removeMessage(getContentResolver(), assoc.getDeviceID());
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		}
		
		
		//Remove the synced associations of the deleted messages
		List<Long> webMessageIDs = WebAssociationUtils.getOnlyServerIDs(associations);
		if (webMessageIDs != null && !webMessageIDs.isEmpty()) {
			helper.removeSyncedMessages("server_sms_id", webMessageIDs);
			// removeAll changes the list passed in, which is the response's own list.
			removedServerIDs.removeAll(webMessageIDs);
		}
		
		helper.removeWebMessages("sms_id", removedServerIDs);
		return true;

	}
	
	
	/**
	 * Links device messages from the request to server IDs from the response by device ID; each
	 * linked message gets its server ID and this device's ID as owner. Associations whose device
	 * ID is not in the request are skipped. Returns the stored count, 0 when either input is null.
	 */
	private int saveAssociations(LongSparseArray<WebMessage> messages,
			List<SyncedAssociation> associations) {
		int savedCount = 0;
		if (messages != null && associations != null) {
			int assocCount = associations.size();
			SyncedAssociation assoc;
			WebMessage message;
			List<WebMessage> newMessages = new ArrayList<WebMessage>(assocCount);
			long myOwnerID = Prefs.getDeviceID(this);
			for (int i = 0; i < assocCount; i++) {
				assoc = associations.get(i);
				message = messages.get(assoc.getDeviceID());
				if (message != null) {
					message.setWebSMSID(assoc.getServerID());
					message.setOwnerID(myOwnerID);
					newMessages.add(message);
				}
			}

			if (!newMessages.isEmpty()) {
				HolaDBHelper helper = HolaDBHelper.getHelper(this);
				savedCount = helper.storeSyncedMessages(newMessages);
			}
		}
		return savedCount;
	}

	/**
	 * The phase overrides the flags: downlink forces a sync with no hard check and no uploads, so
	 * only the server's changes since syncFrom are requested; uplink forces a hard sync. In the
	 * normal phase a hard sync runs when asked or when 600000 ms have passed since the last hard
	 * check: last check at 1,000,000 and now 1,599,999 gives false, now 1,600,000 gives true. Only
	 * a non-forced, empty request returns null.
	 */
	private SyncRequest buildRequest(boolean requestForceSync, boolean hardSync) throws SQLiteException {
		int syncPhase = getSyncPhase(this);
		boolean forceSync = requestForceSync;
		long syncFrom = Prefs.getLatestSyncServerTimestamp(this);
		if (syncPhase == SYNC_PHASE_DOWNLINK) {
			forceSync = true;
			hardSync = false;
		} else if (syncPhase == SYNC_PHASE_UPLINK){
			forceSync = true;
			hardSync = true;
		} else {
			if (!hardSync) {
				long lastHardSMSCheck = Prefs.getLastHardSMSCheck(this);
				hardSync = (System.currentTimeMillis() - lastHardSMSCheck) >= 600000L;
			}
		}
		
		SyncRequest request = new SyncRequest(this, syncFrom, syncPhase, hardSync, forceSync);
		
		if (syncPhase != SyncoService.SYNC_PHASE_DOWNLINK) {
			List<Long> deletedIDs = getOfflineDeletedServerIDs();
			if (deletedIDs != null && !deletedIDs.isEmpty()) {
				request.setDeletedIDs(deletedIDs);
			}
		
			if (hardSync) {
				SyncHelper.performHardSync(this, request);
			} else {
				SyncHelper.appendNewerMessages(this, request);
			}
		
			
			// A full request skips updated messages and sets hasMoreToUpload, which makes
			// performSync restart after a successful response.
			if (request.hasReachedCapacity()) {
				request.setHasMoreToUpload(true);
			} else {
				SyncHelper.appendUpdatedSyncedMessages(this, request);
				SyncHelper.appendUpdatedWebMessages(this, request);
			}
		
			
		}
		if (!forceSync) {
			if (request.isEmpty()) {
				request.clearAll();
				request = null;
			}
			
		}
		
		return request;
	}
	
	private List<Long> getOfflineDeletedServerIDs() {
		return HolaUtils.readListFile(this, CACHE_DELETED_SERVERIDS);
	}


	public void broadcastScheduledChanged() {
		Intent intent = new Intent(Intents.ACTION_SCHEDULED_UPDATED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void broadcastWebMessagedUpdated() {
		Intent intent = new Intent(Intents.ACTION_WEB_MESSAGES_UPDATED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	/**
	 * Resets the shared flags, schedules the next sync and remote sending unless the user is
	 * logged out, then stops the service.
	 */
	public void finishUpService() {
		isServiceWorking = false;
		isRunningOnForeground = false;
		mIsUserTriggered = false;
		if (!isUserOut()) {
			SyncScheduler.setNextSync(this);
			RemoteSIMSendingService.startIfNeeded(this);	
		}
		stopSelf();
	}
	
	/**
	 * Starts a fresh intent carrying the same extras. isServiceWorking is cleared first so
	 * onStartCommand posts it instead of only setting hasMoreData. For a logged-out user the
	 * service finishes instead.
	 */
	private void restartService(Intent intent) {
		isServiceWorking = false;
		if (!isUserOut()) {
			Intent i = new Intent(this, SyncoService.class);
			Bundle extras = intent.getExtras();
			if (extras != null) {
				i.putExtras(intent.getExtras());
			}
			startService(i);
		}
		else {
			finishUpService();
		}
	}
	
	
	/**
	 * Maps 0 to 1 and 1 to 2; any other value maps to SYNC_PHASE_DOWNLINK. performSync calls it
	 * only for phases other than normal.
	 */
	public void progressSyncPhase(int currentPhase) {
		int newPhase = SYNC_PHASE_DOWNLINK;
		if (currentPhase == SYNC_PHASE_DOWNLINK) {
			newPhase = SYNC_PHASE_UPLINK;
		} else if (currentPhase == SYNC_PHASE_UPLINK) {
			newPhase = SYNC_PHASE_NORMAL;
		}
		setSyncPhase(this, newPhase);
	}
	
	public boolean isUserOut() {
		return !App.isLoggedIn();
	}
	


	/**
	 * Clears the foreground state and wake lock, stops the handler thread's looper, and logs the
	 * collected timing and rate figures.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isServiceWorking = false;
		if (isRunningOnForeground) {
			stopForeground(true);
			isRunningOnForeground = false;
		}
		
		releaseWakeLock();
		mServiceHandler.sendEmptyMessage(EVENT_QUIT);
		mServiceLooper.quit();
		mWatch.stop();
		mWatch.dump();
		Logger.i(MPS, "MPS: " + String.format("%.2f", mAverage.getAverage()));
		Logger.i("TimeLost", "Time lost " + duplicateTimeLost);
	}

	/**
	 * Runs on the sync thread. Before dispatching, a logout, an app upgrade in progress or no
	 * network turns any message into EVENT_QUIT, so the intent is dropped and the service stops.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (!App.isLoggedIn()) {
				Logger.e(TAG, "The user logged out! Killing service");
				msg.what = EVENT_QUIT;
			}
			if (TwoBaseUpgradeActivity.isUpgrading(getApplicationContext())) {
				Logger.e(TAG, "The app is being upgraded! Killing service");
				msg.what = EVENT_QUIT;
			}
			if (!Utils.isOnline(getApplicationContext())) {
				Logger.w(TAG, "No internet connection. Killing service");
				msg.what = EVENT_QUIT;
			}

			
			switch (msg.what) {
			case EVENT_QUIT:
				stopSelf();
				break;
			case EVENT_NEW_INTENT:
				onNewIntent((Intent) msg.obj, msg.arg1);
				break;
			default:
				break;
			}

		}

	}
	
	/**
	 * The three state broadcasts share one action and differ in the state extra: 0 stopped, 1
	 * started, 2 error; the user-triggered extra is added only when true.
	 */
	private void onSyncCompleted(boolean isUserTriggered) {
		Intent i = new Intent(Intents.ACTION_SYNC_SERVICE_STATE);
		i.putExtra(Intents.EXTRA_SERVICE_STATE, Intents.STATE_SERVICE_STOPPED);
		if (isUserTriggered) {
			i.putExtra(Intents.EXTRA_IS_USER_TRIGGERED, isUserTriggered);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	/**
	 * The error item is attached only when one is given, so receivers may find no error extra.
	 */
	private void onSyncStopped(boolean isUserTriggered, ErrorItem item) {
		Intent i = new Intent(Intents.ACTION_SYNC_SERVICE_STATE);
		i.putExtra(Intents.EXTRA_SERVICE_STATE, Intents.STATE_SERVICE_ERROR);
		if (isUserTriggered) {
			i.putExtra(Intents.EXTRA_IS_USER_TRIGGERED, isUserTriggered);
		}
		if (item != null) {
			i.putExtra(Intents.EXTRA_ERROR_ITEM, item);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	private void onSyncStarted(boolean isUserTriggered) {
		Intent i = new Intent(Intents.ACTION_SYNC_SERVICE_STATE);
		i.putExtra(Intents.EXTRA_SERVICE_STATE, Intents.STATE_SERVICE_STARTED);
		if (isUserTriggered) {
			i.putExtra(Intents.EXTRA_IS_USER_TRIGGERED, isUserTriggered);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	


	
	/**
	 * Creates the lock once per service instance; later calls reuse it.
	 */
	private synchronized void createWakeLock() {
		if (mWakeLock == null) {
			mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"Avatar Upload");
			mWakeLock.setReferenceCounted(false);
			Logger.v(TAG, "Creating wakelock");
		} else {
			Logger.w(TAG, "Wakelock already created");
		}
		
	}

	private void acquireWakeLock() {
		mWakeLock.acquire();
		Logger.v(TAG, "Acquiring Wakelock");
	}
	
	/**
	 * Releases only a lock that exists and is held; otherwise it just logs.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Logger.v(TAG, "Releasing Wakelock");
		} else {
			Logger.e(TAG, "No wakelock to release!");
		}
	}
	
	/**
	 * Overload that sends no flags.
	 */
	public static void startSync(Context context, boolean isUserTriggered, String reason) {
		startSync(context, 0, isUserTriggered, reason);
	}

	
	/**
	 * Flags and the user-triggered extra are added only when non-zero or true, so readers fall
	 * back to 0 and false.
	 */
	public static void startSync(Context context, int flags, boolean isUserTriggered, String reason) {
		Intent intent = new Intent(context, SyncoService.class);
		if (flags != 0) { 
			intent.putExtra(Intents.EXTRA_SYNC_FLAGS, flags);
		}
		
		if (isUserTriggered) {
			intent.putExtra(Intents.EXTRA_IS_USER_TRIGGERED, isUserTriggered);
		}
		context.startService(intent);
	}
	/**
	 * Builds a label from the flag bits in the order hard, contacts, force, notification. Example:
	 * flags 13 (1 + 4 + 8) with shorten gives "CFN".
	 */
	private static String printFlags(boolean shorten, int flags) {
		StringBuilder str = new StringBuilder();
		if ((flags & Intents.SYNCFLAG_HARDSYNC) == Intents.SYNCFLAG_HARDSYNC) {
			str.append(shorten? "H" :  "HardSync ");
		}
		if ((flags & Intents.SYNCFLAG_CONTACTS_NEXT) == Intents.SYNCFLAG_CONTACTS_NEXT) {
			if (!shorten && str.length() != 0) {
				str.append(", ");
			}
			str.append(shorten ? "C" : "ContactsAsWell");
		}
		if ((flags & Intents.SYNCFLAG_FORCESYNC) == Intents.SYNCFLAG_FORCESYNC) {
			if (!shorten && str.length() != 0) {
				str.append(", ");
			}
			str.append(shorten ? "F" : "forceSync");
		}
		
		if ((flags & Intents.SYNCFLAG_NOTIFICATION) == Intents.SYNCFLAG_NOTIFICATION) {
			if (!shorten && str.length() != 0) {
				str.append(", ");
			}
			str.append(shorten ? "N" : "Notification");
		}
		return str.toString();
	}
	
	/**
	 * True only while a pass is working and some start in this run was user-triggered.
	 */
	public static boolean showSyncProgress() {
		return isServiceWorking && mIsUserTriggered;
	}
	
	/**
	 * Intent actions, extras, flag bits and state values shared by senders and receivers of sync
	 * intents.
	 */
	public static class Intents {
		public static final String EXTRA_IS_USER_TRIGGERED = "com.talvaren.client.is_user_triggered";
		public static final String EXTRA_SERVICE_STATE = "com.talvaren.client.SERVICE_STATE";
		public static final String EXTRA_ERROR_ITEM = "com.talvaren.client.ERROR_Item";
		
		/**
		 * Both sync-flag constants hold the same key string, so either one reads the same extra.
		 */
		private static String EXTRA_SYNC_FLAGS = "com.talvaren.client.sync_flags";
		public static final String EXTRA_SYNCFLAGS = "com.talvaren.client.sync_flags";
		/**
		 * Flag values are distinct bits, combined with | by callers of startSync.
		 */
		public static final int SYNCFLAG_FORCESYNC = 1;
		public static final int SYNCFLAG_HARDSYNC = 2;
		public static final int SYNCFLAG_CONTACTS_NEXT = 4;
		public static final int SYNCFLAG_NOTIFICATION = 8;
		
		public static final String ACTION_WEB_MESSAGES_UPDATED = "com.talvaren.client.web_msg_updated";
		public static final String ACTION_SCHEDULED_UPDATED = "com.talvaren.client.scheduled_messages_updated";
		public static final String ACTION_SYNC_SERVICE_STATE = "com.talvaren.client.SYNC_SERVICE_STATE";
		
		public static final int STATE_SERVICE_STARTED = 1;
		public static final int STATE_SERVICE_STOPPED = 0;
		public static final int STATE_SERVICE_ERROR = 2;
		
	}
	
	/**
	 * Finds one telephony SMS that looks like a copy of a server message.
	 */
	private static final class DuplicateCheckQuery {
		/**
		 * The index constants below follow this projection's column order.
		 */
		protected static final String[] PROJECTION = 
			{"_id",
				TelephonyWrapper.Sms.THREAD_ID,
				TelephonyWrapper.Sms.DATE,
				TelephonyWrapper.Sms.ADDRESS,
				TelephonyWrapper.Sms.BODY,
				TelephonyWrapper.Sms.TYPE,
				TelephonyWrapper.Sms.STATUS,
				TelephonyWrapper.Sms.READ
				};
			
			
		static final int INDEX_DEVICE_ID = 0;
		static final int INDEX_THREADID = 1;
		static final int INDEX_DATE = 2;
		static final int INDEX_ADDRESS = 3;
		static final int INDEX_BODY = 4;
		static final int INDEX_TYPE = 5;
		static final int INDEX_STATUS = 6;
		static final int INDEX_READ = 7;
			
		
		/**
		 * The LIMIT is appended to the sort order, so the query returns at most the matching row
		 * with the lowest _id.
		 */
		static final String SORT_ORDER = "_id LIMIT 1";
		
		/**
		 * Matches on an equal body, an _id outside handledDeviceIDs and a date within 1000 ms
		 * either side. Example: date 50,000 accepts 49,000 to 51,000 inclusive. Returns null on no
		 * match or any exception.
		 */
		public static WebMessage queryMessage(Context context, WebMessage webMessage, Set<Long> handledDeviceIDs) {
			
			ContentResolver cr = context.getContentResolver();
			String selection = TelephonyWrapper.Sms.BODY + " = ? "
					+ " AND _id NOT IN (" +TextUtils.join(",", handledDeviceIDs)+ ")"
					+ " AND ("+TelephonyWrapper.Sms.DATE + ">= ? AND "
					+ TelephonyWrapper.Sms.DATE + " <=?)";
			String[] selectArgs = new String[] {
					webMessage.getBody(),
					String.valueOf(webMessage.getDate() - 1000L),
					String.valueOf(webMessage.getDate() + 1000L),
			};
			Cursor cur = null;
			try {
				cur = cr.query(TelephonyWrapper.Sms.CONTENT_URI, PROJECTION, selection, selectArgs, SORT_ORDER);
				if (cur.moveToNext()) {
					long deviceID = cur.getLong(INDEX_DEVICE_ID);
					long threadID = cur.getLong(INDEX_THREADID);
					long date = cur.getLong(INDEX_DATE);
					String address = cur.getString(INDEX_ADDRESS);
					String body = cur.getString(INDEX_BODY);
					int type = cur.getInt(INDEX_TYPE);
					int status = cur.getInt(INDEX_STATUS);
					int read = cur.getInt(INDEX_READ);
						
					return WebMessage.buildDeviceMessage(
							context,
							deviceID, 
							threadID, 
							date, 
							address, 
							body, 
							type, 
							status, 
							read
							);
				}
			} catch (Exception e) {
				Logger.log(e);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
			return null;
			
		}
	}
	/**
	 * Looks up synced_sms associations and the telephony messages they point to.
	 */
	private static final class SyncedSMSQueryHelper {
		/**
		 * _id is left out because the caller already holds the device ID; the index constants
		 * follow this order.
		 */
		protected static final String[] PROJECTION_TELEPHONY = 
				{
					TelephonyWrapper.Sms.THREAD_ID,
					TelephonyWrapper.Sms.DATE,
					TelephonyWrapper.Sms.ADDRESS,
					TelephonyWrapper.Sms.BODY,
					TelephonyWrapper.Sms.TYPE,
					TelephonyWrapper.Sms.STATUS,
					TelephonyWrapper.Sms.READ
					};
				
				
		static final int INDEX_TEL_THREADID = 0;
		static final int INDEX_TEL_DATE = 1;
		static final int INDEX_TEL_ADDRESS = 2;
		static final int INDEX_TEL_BODY = 3;
		static final int INDEX_TEL_TYPE = 4;
		static final int INDEX_TEL_STATUS = 5;
		static final int INDEX_TEL_READ = 6;
		private static final String[] PROJECTION_TIMESTAMP = new String[] {"device_sms_id"};
		
		
		
		static final String SORT_ORDER = "_id LIMIT 1";
		
		/**
		 * Reads one telephony SMS by _id and builds a device message from it; null when absent or
		 * on any exception.
		 */
		public static WebMessage queryMessageFromProvider(Context context, long deviceID) {
			ContentResolver cr = context.getContentResolver();
			Cursor cur = null;
			try {
				cur = cr.query(
						TelephonyWrapper.Sms.CONTENT_URI, 
						PROJECTION_TELEPHONY, 
						"_id = " + deviceID,  
						null, 
						SORT_ORDER);
				if (cur.moveToNext()) {
					long threadID = cur.getLong(INDEX_TEL_THREADID);
					long date = cur.getLong(INDEX_TEL_DATE);
					String address = cur.getString(INDEX_TEL_ADDRESS);
					String body = cur.getString(INDEX_TEL_BODY);
					int type = cur.getInt(INDEX_TEL_TYPE);
					int status = cur.getInt(INDEX_TEL_STATUS);
					int read = cur.getInt(INDEX_TEL_READ);
						
					return WebMessage.buildDeviceMessage(
							context,
							deviceID, 
							threadID, 
							date, 
							address, 
							body, 
							type, 
							status, 
							read
							);
				}
			} catch (Exception sql) {
				Logger.log(sql);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
			return null;
		}



		/**
		 * Returns the device_sms_id linked to the server ID, or -1 when none exists or the query
		 * fails.
		 */
		public static long queryForDeviceID(SQLiteDatabase db, long webSMSID) {
			Cursor cur = null;
			long timestamp = -1;
			try {
				cur = db.query(
						"synced_sms", 
						PROJECTION_TIMESTAMP, 
						"server_sms_id = " + webSMSID, 
						null, 
						null, 
						null, 
						"server_sms_id DESC",
						"1");
				if (cur.moveToNext()) {
					timestamp = cur.getLong(0);
				}
			} catch (Exception sql) {
				Logger.log(sql);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
			return timestamp;
		}



		/**
		 * Deletes every synced_sms row for the device ID, but only after a one-row query confirms
		 * at least one exists; errors are logged, not thrown.
		 */
		public static void deleteIfFound(SQLiteDatabase db, long deviceID) {
			Cursor cur = null;
			try {
				String selection = "device_sms_id = " + deviceID;
				cur = db.query(
						"synced_sms", 
						null, 
						selection, 
						null, 
						null, 
						null, 
						"device_sms_id DESC",
						"1");
				if (cur != null && cur.getCount() > 0) {
					db.delete("synced_sms", selection, null);
				}
			} catch (Exception e) {
				Logger.log(e);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
	}
	
	/**
	 * Reads a stored web_smss row back as a web message; the index constants follow
	 * WEBSMS_PROJECTION's order.
	 */
	private static final class WebSMSQueryHelper {
		private static final int INDEX_WEB_THREAD_ID = 0;
		private static final int INDEX_OWNER_ID = 1;
		private static final int INDEX_DATE = 2;
		private static final int INDEX_FROM = 3;
		private static final int INDEX_TO = 4;
		private static final int INDEX_TEXT = 5;
		private static final int INDEX_TYPE = 6;
		private static final int INDEX_DESC = 7;
		private static final int INDEX_READ = 8;
		private static final int INDEX_SENDING_METHOD = 9;
		
		private static final String SORT = "sms_id DESC";
		private static final String[] WEBSMS_PROJECTION = new String[] {
			"web_thread_id",
			"device_id",
			"msts",
			"address_from",
			"address_to",
			"text",
			"sms_type_id",
			"desc",
			"read",
			"sms_method_id",
		};

		
		/**
		 * Returns the row for serverID, sorted by sms_id descending with limit 1, or null when
		 * absent or on any exception.
		 */
		public static WebMessage queryMessage(
				SQLiteDatabase db,
				long serverID) {
			
			WebMessage message = null;
			Cursor cur = null;
			try {
				String selection = "sms_id = " + serverID;
				cur = db.query("web_smss", 
						WEBSMS_PROJECTION, 
						selection, 
						null,
						null, 
						null, 
						SORT,
						"1");
			
				if (cur.moveToFirst()) {
					long webThreadID = cur.getLong(INDEX_WEB_THREAD_ID);
					long ownerID = cur.getLong(INDEX_OWNER_ID);
					long date = cur.getLong(INDEX_DATE);
					String from = cur.getString(INDEX_FROM);
					String to = cur.getString(INDEX_TO);
					String text = cur.getString(INDEX_TEXT);
					int type = cur.getInt(INDEX_TYPE);
					int desc = cur.getInt(INDEX_DESC);
					int read = cur.getInt(INDEX_READ);
					int sendingMethod = cur.getInt(INDEX_SENDING_METHOD);
					message = WebMessage.buildWebMessage(
							serverID,
							webThreadID, 
							ownerID, 
							date, 
							from, 
							to, 
							text, 
							type, 
							desc, 
							read,
							sendingMethod
							);
				}
			} catch (Exception e) {
				Logger.log(e);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
			
			return message;
		}
		
	}


}
