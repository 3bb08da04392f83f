/*
 * Runs a sticky Android service that keeps an MQTT client connected to a broker, publishes this
 * device's presence, keeps topic subscriptions in step with MqttManager, and reacts to incoming
 * presence, command and task messages. Work arrives through onStartCommand actions, Messenger
 * messages from bound clients, connectivity broadcasts, the subscription local broadcast and the
 * MqttCallback methods. Much of the client work is posted onto one HandlerThread, so those calls
 * run one after another. State shared across these paths is the client, connectionStatus, the
 * network type of the last connect and the static friendsOnline table. One-shot AlarmManager
 * PendingIntents drive keep-alive pings, reconnection backoff and a delayed subscription check
 * after going online.
 */
package com.talvaren.client.connect.mqtt;

import android.accounts.NetworkErrorException;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.App;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Prefs;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.MailBox;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.service.RemoteSIMSendingService;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.ThrowableHandledRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPing;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Implements MqttCallback so the client reports lost connections and arrived messages here.
 * Implements ExceptionCaughtListener so a Throwable from a ThrowableHandledRunnable task comes
 * back through notifyThatExceptionHappened, together with the integer tag given when the task was
 * built.
 */
public class MqttService extends
		Service implements MqttCallback,
		                    ThrowableHandledRunnable.ExceptionCaughtListener {

	/**
	 * Created lazily in connectToBrokerIfClientInitBefore and registered to run on mConnHandler;
	 * connectivityReceiverRegistered tracks whether it must be unregistered on stop or destroy.
	 */
	private NetworkConnectionIntentReceiver	            netConnReceiver;

	/**
	 * Stored in connectionStatus; sendPingIfClientInitBefore uses it to decide whether a
	 * reconnection alarm is worth scheduling when the client is not connected.
	 */
	public enum MQTTConnectionStatus {
		INITIAL,
		CONNECTING,
		CONNECTED,
		NOTCONNECTED_WAITINGFORINTERNET,
		NOTCONNECTED_USERDISCONNECT,
		NOTCONNECTED_DATADISABLED,
		NOTCONNECTED_UNKNOWNREASON
	}

	/**
	 * Action of the local broadcast handled by mSubscriptionsReceiver; the extra below is read
	 * from both that broadcast and the subscribe-check alarm intent.
	 */
	protected static final String	ACTION_SUBSCRIBE_CHANGE	      = "MqttService.SUBSCRIBE_CHANGE";
	protected static final String	EXTRA_FORCE_SUBSCRIBE	      = "MqttService.EXTRA_FORCE_SUBSCRIBE";

	public static final String	  TAG	                      = "MqttService";

	public static final boolean	  postponePingOnConnection	  = false;
	public static final boolean	  debug_notifications	        = false;
	public static final boolean	  debug_alive	                = false;
	public static final boolean	  pref_running_notification	  = false;
	public static final boolean	  pref_auto_log	              = false;

	private static final boolean	MQTT_CLEAN_SESSION	      = true;

	private static final int	  MQTT_PORT	                  = 1883;
	/**
	 * Subscriptions use QoS 1, and command topics are raised to QoS 2 in inititializeMyConnection
	 * and updateSubscriptions.
	 */
	private static final int	  MQTT_QOS_0	              = 0;
	protected static final int	  MQTT_QOS_2	              = 2;
	protected static final int	  MQTT_QOS_1	              = 1;

	public static final int	      MQTT_DEFAULT_QOS	          = 1;

	private static final String	MQTT_THREAD_NAME	      = "MqttService[MqttService]";
	private static final String	MQTT_URL_FORMAT	              = "tcp://%s:%d";

	/**
	 * Client identifier made of user ID and device ID; user "42" and device "abc" give "42_abc".
	 */
	private static final String	DEVICE_ID_FORMAT	          = "%s_%s";

	public static final int	      NOTIFICATION_ID	          = "MQTT".hashCode();

	public static final boolean	  debug	                      = false;

	private static final boolean	extra_topic_check	      = false;

	static final int	          MQTT_KEEP_ALIVE_MULTIPLIER_3G	= 3;
	static final int	          MQTT_KEEP_ALIVE	              = 240;

	static final String	          ACTION_STOP	                  = "MqttService.STOP";
	static final String	          ACTION_START	                  = "MqttService.START";
	static final String	          ACTION_KEEPALIVE	              = "MqttService.KEEPALIVE";
	static final String	          ACTION_CLEAN_SESSION	          = "MqttService.CLEAN_SESSION";

	private static final String	ACTION_RECONNECT	          = "MqttService.RECONNECT";

	private static final String	ACTION_SUBSCRIBE_CHECK	      = "MqttService.SUBSCRIBE_CHECK";

	/**
	 * Request codes keep the three alarm PendingIntents apart, so checking, setting or cancelling
	 * one alarm never matches another; hashes of fixed strings stay the same across runs.
	 */
	private static final int	UNIQUE_PENDING_ID_ALIVE	      = "Ping".hashCode();
	private static final int	UNIQUE_PENDING_ID_SUBSCRIBE_CHECK	= "Subscribe_check".hashCode();
	private static final int	UNIQUE_PENDING_ID_RECONNECT	        = "Reconnect".hashCode();

	/**
	 * Milliseconds between publishing this device online and the subscribe-check alarm firing.
	 */
	public static final long	WAIT_TIME_TO_LISTEN_ONLINE	      = 5000;

	/**
	 * Dispatches Messenger messages delivered by IncomingHandler, on the looper that handler was
	 * built on. Returning true tells IncomingHandler to skip its default handling; MSG_SAY_HELLO
	 * is consumed with no action. Register and unregister lock mReplyClients, the same lock
	 * informClients holds while it iterates.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MqttValues.MqttMsgWhats.MSG__REGISTER_CLIENT: // register a reply client
				synchronized (mReplyClients) {
					mReplyClients.add(msg.replyTo);
				}
				return true;
			case MqttValues.MqttMsgWhats.MSG__UNREGISTER_CLIENT: // unregister a reply client
				synchronized (mReplyClients) {
					mReplyClients.remove(msg.replyTo);
				}
				return true;
			case MqttValues.MqttMsgWhats.MSG_START: // start connection
				connectToBrokerIfClientInitBefore();
				return true;
			case MqttValues.MqttMsgWhats.MSG_PING_ALIVE: // keep alive
				sendPingIfClientInitBefore();
				return true;
			case MqttValues.MqttMsgWhats.MSG_STOP: // stop connection
				disconnectFromBrockerAndReportLeaving();
				return true;
			case MqttValues.MqttMsgWhats.MSG_SUBSCRIBE: // subscribe
				subscriptionThreadSafe(true, msg.getData());
				return true;
			case MqttValues.MqttMsgWhats.MSG_UNSUBSCRIBE: // unsubscribe
				subscriptionThreadSafe(false, msg.getData());
				return true;
			case MqttValues.MqttMsgWhats.MSG_PUBLISH: // publish
				publication(msg.getData());
				return true;
			case MqttValues.MqttMsgWhats.MSG_DEBUG: // debug message
				if (msg.getData() != null) {
					int type = msg.getData().getInt(MqttValues.MqttMsgKeys.KEY_DEBUG_ID, -1);
					debugSomething(type);
				}
				return true;
			case MqttValues.MqttMsgWhats.MSG_GREENS_CHEAP_PREFERENCE: // update subscriptions
				// arg1 selects subscribe or unsubscribe-all and arg2 the force flag: arg1=1,
				// arg2=0 runs fixSubscriptionsThreaded(false), while arg1=0 queues
				// updateUnsubscribeAll.
				int mode = msg.arg1;
				boolean force = (msg.arg2 != 0);
				subscriptionGreens(mode != 0, force);
				return true;
			case MqttValues.MqttMsgWhats.MSG_SAY_HELLO:
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Its binder is returned from onBind and it is set as replyTo on every callback, so bound
	 * clients reach handleMessage through it.
	 */
	final Messenger            mMessenger               = new Messenger(new IncomingHandler(this));

	/** Keep track of all the apps which need to be kept informed */
	ArrayList<Messenger>       mReplyClients            = new ArrayList<Messenger>();

	/**
	 * Handler on the MQTT HandlerThread; tasks posted here run in order, which is what places a
	 * disconnect after an earlier queued publish. onDestroy quits its looper.
	 */
	private Handler	           mConnHandler;

	private AlarmManager	mAlarmManager;
	private ConnectivityManager	mConnectivityManager;

	private MQTTConnectionStatus	connectionStatus	= MQTTConnectionStatus.INITIAL;

	/**
	 * Network type at the last successful connect. It starts at -1, which matches no real type,
	 * and connectivityType uses -2 for no active network, so either sentinel counts as a change in
	 * the connectivity receiver.
	 */
	private int	                 connectionType	      = -1;

	private MqttClientPing	     mClient;
	private MqttConnectOptions	mOpts;
	private String	             mDeviceId;

	/**
	 * The memory store is only created when the file store under the cache directory throws during
	 * construction.
	 */
	private MemoryPersistence	mMemStore;
	private MqttDefaultFilePersistence	mDataStore;

	private boolean	             connectivityReceiverRegistered;
	/**
	 * Static so getOnlineFriends works without a service instance; it keeps its contents after the
	 * service is destroyed.
	 */
	private static MqttOnline	 friendsOnline	      = null;
	/**
	 * Time the online message was queued, 0 once this device's own online echo arrives with topics
	 * up to date, -1 when going online threw. A negative value makes an unforced subscribe check
	 * return early.
	 */
	private long	             postOnlineTimestamp;

	/**
	 * Keep-alive seconds last put into mOpts; scheduleNextPing reuses it so the ping alarm
	 * interval matches what the broker was told.
	 */
	private int	                 keepAliveThatHasSet;

	/**
	 * The device ID must be built before defineConnectionToBroker because it becomes the client
	 * identifier. Presence data is reloaded from storage but marked not connected until a broker
	 * connection or presence message says otherwise. The HandlerThread must be started before its
	 * looper is handed to mConnHandler.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		mDeviceId = String.format(DEVICE_ID_FORMAT, Prefs.getUserID(this), Prefs.getDeviceID(this));

		connectionStatus = MQTTConnectionStatus.INITIAL;
		friendsOnline = new MqttOnline();
		MqttManager.loadLastOnlineData(this, friendsOnline);
		friendsOnline.setNotConnected(true);

		HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
		thread.start();

		mConnHandler = new Handler(thread.getLooper());

		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(mSubscriptionsReceiver,
						new IntentFilter(MqttService.ACTION_SUBSCRIBE_CHANGE));

		defineConnectionToBroker();
	}

	/**
	 * A missing intent or missing extra both mean an unforced subscription fix, queued on the MQTT
	 * thread.
	 */
	private BroadcastReceiver	mSubscriptionsReceiver	= new BroadcastReceiver() {
		                                                    @Override
		                                                    public void onReceive(Context context,
		                                                            Intent intent) {
			                                                    fixSubscriptionsThreaded((intent != null && intent
					                                                    .getBooleanExtra(
					                                                            EXTRA_FORCE_SUBSCRIBE,
					                                                            false)));
		                                                    }
	                                                    };

	/**
	 * The command is handled on the MQTT thread with tag 7. START_STICKY lets the system restart
	 * the service with a null intent, which handleStart treats as a restart.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		mConnHandler.post(new ThrowableHandledRunnable(this, 7) {
			@Override
			public void wrappedRun() throws Throwable {
				handleStart(intent, startId);
			}
		});
		return START_STICKY;
	}

	/**
	 * A null intent means a sticky restart: with MQTT disabled the service stops, and it wipes
	 * MQTT data and alarms first only when the user is logged out; otherwise it reloads presence
	 * and reconnects. Actions are compared without regard to case.
	 */
	synchronized void handleStart(Intent intent, int startId) {
		if (intent == null) {
			if (!MqttManager.isMqttEnabled(getApplicationContext())) {
				if (!App.isLoggedIn()) {
					MqttManager.clearAllData(this);
					clearAlarms();
				}
				stopSelf();
			} else {
				MqttManager.loadLastOnlineData(getApplicationContext(), friendsOnline);
				connectToBrokerIfClientInitBefore();
			}
			return;
		} else if (ACTION_START.equalsIgnoreCase(intent.getAction())) {
			connectToBrokerIfClientInitBefore();
		} else if (ACTION_KEEPALIVE.equalsIgnoreCase(intent.getAction())) {
			sendPingIfClientInitBefore();
		} else if (ACTION_STOP.equalsIgnoreCase(intent.getAction())) {
			disconnectFromBrockerAndReportLeaving();
		} else if (ACTION_RECONNECT.equalsIgnoreCase(intent.getAction())) {
			// Advances the backoff interval before this attempt, so a failure makes
			// startReconnectionAlarm wait longer; a successful connect resets it through
			// stopReconnectionAlarms.
			MqttPrefs.setNextReconnectionInterval(this);
			connectToBrokerIfClientInitBefore();
		} else if (ACTION_CLEAN_SESSION.equalsIgnoreCase(intent.getAction())) {
			cleanSessionRetainServiceState();
		} else if (ACTION_SUBSCRIBE_CHECK.equalsIgnoreCase(intent.getAction())) {
			boolean force = (intent != null ? intent.getBooleanExtra(EXTRA_FORCE_SUBSCRIBE, false)
			        : false);
			// Any pending check alarm is cancelled before running, so one check does not leave a
			// second one queued.
			if (hasAlarmForPublishCheck()) {
				stopAlarmForPublishCheck();
			}
			// createIntentPublishCheck always sets the force extra to true, so checks fired by
			// that alarm run even when postOnlineTimestamp is -1; only unforced requests are
			// skipped then.
			if (postOnlineTimestamp < 0 && !force) {
				return;
			}
			try {
				fixSubscriptions(force);
			} catch (Exception e) {
				Log.e(TAG, "fixSubscriptions failed", e);
			}
		}
	}

	/**
	 * Reads the connected state before queuing, then on the MQTT thread disconnects, clears the
	 * client's stored state and the saved subscription list, and restarts through
	 * MqttManager.actionStart only if it had been connected. Nothing happens while offline.
	 */
	private void cleanSessionRetainServiceState() {
		if (!isOnline()) {
			Log.e(TAG, "User has no network connection, early return.");
			return;
		}

		final boolean connected = isAlreadyConnected();

		mConnHandler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					try {
						mClient.disconnect();
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}

				try {
					mClient.clearExistence();
					MqttManager.clearSubscriptions(getApplicationContext());
				} catch (MqttSecurityException e) {
					e.printStackTrace();
				} catch (MqttException e) {
					e.printStackTrace();
				}

				if (connected) {
					MqttManager.actionStart(getApplicationContext());
				}
			}
		});
	}

	/**
	 * Unregisters the connectivity receiver first so a network change cannot trigger a reconnect
	 * during shutdown. When not connected or offline it stops at once, wiping data and alarms only
	 * for a logged-out user. Otherwise the offline message is queued before the disconnect task,
	 * so on the single MQTT thread the publish runs first. When publishIAmLeaving returns false
	 * the method returns and the service keeps running.
	 */
	private void disconnectFromBrockerAndReportLeaving() {
		if (netConnReceiver != null && connectivityReceiverRegistered) {
			unregisterReceiver(netConnReceiver);
			connectivityReceiverRegistered = false;
			netConnReceiver = null;
		}

		if (!isAlreadyConnected()) {
			// work is done, go home only if needed！
			if (!App.isLoggedIn()) {
				MqttManager.clearAllData(this);
				clearAlarms();
			}
			stopSelf();
			return;
		}

		if (!isOnline()) {
			if (!App.isLoggedIn()) {
				MqttManager.clearAllData(this);
				clearAlarms();
			}
			stopSelf();
			return;
		}

		if (!publishIAmLeaving()) {
			return;
		}

		mConnHandler.post(new ThrowableHandledRunnable(this, 2) {
			@Override
			public void wrappedRun() throws Throwable {
				if (isAlreadyConnected()) {
					mClient.disconnect();
				}
				if (!App.isLoggedIn()) {
					connectClear();
				}
				mClient = null;

				stopKeepAlive();
				connectionStatus = MQTTConnectionStatus.NOTCONNECTED_USERDISCONNECT;
				stopSelf();
			}
		});
	}

	/**
	 * Handles the keep-alive alarm. When connected, the ping and the next one-shot alarm are
	 * queued together, so each successful ping re-arms the alarm. Offline it does nothing and
	 * leaves recovery to the connectivity receiver.
	 */
	private void sendPingIfClientInitBefore() {

		if (!MqttManager.isMqttEnabled(getApplicationContext())) {
			// alarm was notified when MQTT was enabled disable in then
			// stop it here
			disconnectFromBrockerAndReportLeaving();
			return;
		}

		if (!isOnline()) {
			return;
		}

		if (isAlreadyConnected()) {
			mConnHandler.post(new ThrowableHandledRunnable(this, 8) {
				@Override
				public void wrappedRun() throws Throwable {
					mClient.pingRequest();
					scheduleNextPing();
				}
			});
			return;
		}

		// CONNECTED is grouped with the failure states because the status can still read CONNECTED
		// after the client has dropped; DATADISABLED, USERDISCONNECT and CONNECTING do not start a
		// reconnection alarm.
		switch (connectionStatus) {
			case NOTCONNECTED_DATADISABLED: // do nothing
			case NOTCONNECTED_USERDISCONNECT: // do nothing
			case CONNECTING:
				break;
			case CONNECTED:
			case NOTCONNECTED_UNKNOWNREASON:
			case NOTCONNECTED_WAITINGFORINTERNET:
			case INITIAL:
				if (!hasScheduledReconnection()) {
					startReconnectionAlarm();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A null client means defineConnectionToBroker failed or a user disconnect already cleared it,
	 * so the service stops. connectToBroker blocks on the calling thread while connecting. The
	 * connectivity receiver is registered with mConnHandler as scheduler, so its onReceive runs on
	 * the MQTT thread.
	 */
	private void connectToBrokerIfClientInitBefore() {
		if (mClient == null) {
			if (!App.isLoggedIn()) {
				MqttManager.clearAllData(this);
				clearAlarms();
			}
			stopSelf();
			return;
		}
		rebroadcastStatus();

		if (!isAlreadyConnected()) {
			connectionStatus = MQTTConnectionStatus.CONNECTING;

			if (isOnline()) {
				if (connectToBroker()) {
					inititializeMyConnection();
				}
			} else {
				connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
			}
		}

		if (netConnReceiver == null || !connectivityReceiverRegistered) {
			if (netConnReceiver == null) {
				netConnReceiver = new NetworkConnectionIntentReceiver();
			}
			registerReceiver(netConnReceiver, new IntentFilter(
			        ConnectivityManager.CONNECTIVITY_ACTION), null, mConnHandler);
			connectivityReceiverRegistered = true;
		}
		Log.d(TAG, "[connectToBrokerIfClientInitBefore] end " + connectionStatus);
	}

	/**
	 * Subscribes to this device's command topic at QoS 2 directly on the calling thread, then
	 * queues the online message, records the time and arms the 5 s check alarm. An empty topic
	 * leaves postOnlineTimestamp and the alarm unchanged. A failure from the queued publish itself
	 * goes to notifyThatExceptionHappened, not to the catch here.
	 */
	private void inititializeMyConnection() {
		String command = Topics.createMyCommandTopic(getApplicationContext());
		try {
			mClient.subscribe(command, MQTT_QOS_2);
		} catch (MqttException e) {
			e.printStackTrace();
		}

		try {
			String myProfile = Topics.createMyTopic(getApplicationContext());
			if (!TextUtils.isEmpty(myProfile)) {
				postOnlineTimestamp = System.currentTimeMillis();
				publishToTopic(myProfile,
						MqttValues.Messages.toRetainMessage(MqttValues.Messages.USER_ONLINE()));
				setAlarmForPublishCheck();
			}
		} catch (Exception e) {
			postOnlineTimestamp = -1;
		}
	}

	/**
	 * Uses the last-will topic that initMqttConnectOptions saved in MqttPrefs. It returns true
	 * only when the offline message was queued, and it clears MQTT prefs in every case.
	 */
	private boolean publishIAmLeaving() {
		boolean bOK = false;
		String topic = MqttPrefs.getMyTopic(this);
		if (topic != null) {
			try {
				publishToTopic(topic, MqttValues.Messages.getOfflineMessage());
				bOK = true;
			} catch (Exception e) {
				e.printStackTrace();
				bOK = false;
			}
		}
		MqttPrefs.clearMqttPrefs(this);
		return bOK;
	}

	/**
	 * Returns true once the online message is queued; the presence and command handlers use this
	 * as their "changed" result.
	 */
	private boolean publishIAmOnline() {
		boolean bOK = false;
		String topic = Topics.createMyTopic(this);
		if (topic != null) {
			try {
				publishToTopic(topic, MqttValues.Messages.getOnlineMessage());
				bOK = true;
			} catch (Exception e) {
				e.printStackTrace();
				bOK = false;
			}
		} else {
			Log.i(TAG, "publishIAmOnline: topic is null");
		}
		return bOK;
	}

	/**
	 * MQTT data and alarms are wiped only when clearExistence reports that it cleared something.
	 */
	private void connectClear() {
		try {
			if (mClient != null) {
				boolean bDone = mClient.clearExistence();
				if (bDone) {
					MqttManager.clearAllData(this);
					clearAlarms();
				}
			}
		} catch (MqttSecurityException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return broker URL
	 */
	private String getConnectivityURL(Context context) {
		// Locale.US keeps the port digits in ASCII whatever the device locale is; the host is read
		// again on each call.
		return String.format(Locale.US, MQTT_URL_FORMAT,
				MqttManager.getBrokerHost(context),
				MQTT_PORT);
	}

	private String debugConnectivity() {
		return " mClient: " + ((mClient == null) ? "NULL" : ((mClient.isConnected()
		        ? "is connected" : "not connected")));
	}

	/**
	 * Drops the request when the bundle lacks a "topic" key or the device is offline. The
	 * subscribe or unsubscribe runs on the MQTT thread with tag 3 and does nothing unless
	 * connected.
	 */
	private void subscriptionThreadSafe(final boolean subscribe, final Bundle bundle) {
		if (bundle == null || !bundle.containsKey("topic"))
			return;

		if (!isOnline()) {
			return;
		}

		mConnHandler.post(new ThrowableHandledRunnable(this, 3) {
			@Override
			public void wrappedRun() throws Throwable {
				if (subscribe) {
					subscribeToTopic(bundle.getString("topic"));
				} else {
					unsubscribeFromTopic(bundle.getString("topic"));
				}
			}
		});
	}

	/**
	 * The payload uses String.getBytes with the platform default charset, and "retained" defaults
	 * to false. Offline requests are dropped without telling the sender.
	 */
	synchronized private void publication(Bundle bundle) {
		if (bundle == null ||
		        !bundle.containsKey("topic") ||
		        !bundle.containsKey("message"))
			return;

		final String msgString = bundle.getString("message");
		final byte[] payload = msgString.getBytes();
		final boolean retained = bundle.getBoolean("retained", false);

		if (!isOnline()) {
			return;
		}

		MqttMessage message = new MqttMessage(payload);
		message.setRetained(retained);

		try {
			publishToTopic(bundle.getString("topic"), message);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Walks the list backwards so removing a client whose send threw RemoteException does not skip
	 * the next one. Each client gets its own Message because a sent Message cannot be reused; the
	 * Bundle is shared.
	 */
	private void informClients(int what, int arg1, int arg2, Bundle data) {
		synchronized (mReplyClients) {
			for (int i = mReplyClients.size() - 1; i >= 0; i--) {
				Message callbackMessage = Message.obtain(null, what, arg1, arg2);
				if (data != null) {
					callbackMessage.setData(data);
				}
				callbackMessage.replyTo = mMessenger;
				try {
					mReplyClients.get(i).send(callbackMessage);
				} catch (RemoteException e) {
					mReplyClients.remove(i);
				}
			}
		}
	}

	/**
	 * Publish a message to a topic
	 * 
	 * @param topic
	 *            - the topic which the message is to be published to
	 * @param message
	 *            - the message which is to be published
	 * @throws MqttException
	 */
	private synchronized void publishToTopic(final String topic, final MqttMessage message)
	        throws MqttException {
		// Returns once the task is queued. mClient is read when the task runs, and an
		// MqttException from publish reaches notifyThatExceptionHappened with tag 4 rather than
		// the caller.
		mConnHandler.post(new ThrowableHandledRunnable(this, 4) {
			@Override
			public void wrappedRun() throws Throwable {
				mClient.publish(topic, message);
			}
		});
	}

	/**
	 * Subscribe to a topic that we haven't subscribed to already
	 * 
	 * @param topicName
	 *            - the topic to subscribe to
	 */
	private boolean subscribeToTopic(String topicName) throws MqttException {
		// The topic is added to MqttManager's store only after the client subscribe returns
		// without throwing; when not connected the result is false and nothing is stored.
		boolean isSubscribed = false;
		if (isAlreadyConnected()) {
			int qos = MQTT_QOS_1;
			mClient.subscribe(topicName, qos);
			MqttManager.appendTopic(this, topicName, false);
			isSubscribed = true;
		}
		return isSubscribed;
	}

	/**
	 * Unsubscribe from a topic that we are subscribe to
	 * 
	 * @param topicName
	 *            - the topic to unsubscribe from
	 */
	private boolean unsubscribeFromTopic(String topicName) throws MqttException {
		// The topic leaves the stored list only after the client unsubscribe succeeds.
		boolean isUnsubscribed = false;
		if (isAlreadyConnected()) {
			mClient.unsubscribe(topicName);
			MqttManager.removeTopic(this, topicName);
			isUnsubscribed = true;
		}
		return isUnsubscribed;
	}

	/**
	 * Call back method to receive notification that the connection has been
	 * lost
	 * 
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang.Throwable)
	 */
	@Override
	public void connectionLost(Throwable cause) {
		// Queued on the MQTT thread. Offline, it switches to waiting-for-internet through
		// userTurnToOffline. Online, it reconnects at once; if that fails, connectToBroker has
		// already armed a reconnection alarm and clients are told to refresh presence.
		mConnHandler.post(new Runnable() {
			@Override
			public void run() {
				getOnlineFriends(MqttService.this).setNotConnected(true);

				if (!isOnline()) {
					userTurnToOffline();
				} else {
					connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
					// try to re-establish the connection
					if (connectToBroker()) {
						inititializeMyConnection();
					} else {
						// clients remain informed of NOT connected firing away
						informClients(MqttValues.MqttCallbacks.CALL_TRIGGER_ONLINE, 0, 0, null);
					}
				}
			}
		});
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {}

	/**
	 * stringToTask maps names onto these values and returns SYNC - 1, that is -1, for anything
	 * else.
	 */
	private final class Tasks {
		public static final boolean	DEBUG	= false;
		public static final int	    SYNC	= 0;
		public static final int	    GREEN	= 1;
	}

	/**
	 * Callback for receiving messages
	 * 
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.String,
	 *      org.eclipse.paho.client.mqttv3.MqttMessage)
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// bundle is never assigned here, so clients receive callbacks with no data.
		boolean bChanged = false;
		Bundle bundle = null;

		String[] splitted = topic.split("/");
		int size = splitted.length;

		final String lastNode = splitted[size - 1];
		// Payload bytes are decoded with the platform default charset.
		String payload = new String(message.getPayload());

		if (topic.startsWith("user")) {

			if (Topics.topicUserPattern.matcher(topic).matches()) {
				// Uses the second and fourth "/"-separated segments as user ID and device ID; the
				// last segment selects online or command handling.
				String user_id = splitted[1];
				String device_id = splitted[3];

				if (lastNode.equals("online")) {
					bChanged = handlePresenceOnline(topic, user_id, device_id, payload);
				} else if (lastNode.equals("command")) {
					handleCommand(topic, user_id, device_id, payload);
				}

			} else if (Topics.topicTaskPattern.matcher(topic).matches()) {
				String user_id = splitted[1];
				String device_id = splitted[3];

				// Tasks are acted on only when both IDs match this user and device.
				if (user_id.equalsIgnoreCase(MqttManager.getMyUserId(this)) &&
				        device_id.equalsIgnoreCase(MqttManager.getDeviceIdentifier(this))) {

					handleTask(lastNode, payload);
				}
			} else if (Topics.topicSyncPattern.matcher(topic).matches()) {
			}

		} else if (topic.startsWith("presence")) {

			if (Topics.topicPresencePattern.matcher(topic).matches()) {
				// Here the second segment is the phone address; "check" and "online" are compared
				// without regard to case.
				String msisdn = splitted[1];
				if ("check".equalsIgnoreCase(lastNode)) {
					handlePresenceCheck(topic, msisdn, payload);

				} else if ("online".equalsIgnoreCase(lastNode)) {
					bChanged = handlePresenceOnline(topic, msisdn, "", payload);
				}
			}
		}

		// A presence change tells clients to refresh; in debug builds any other message still
		// produces a message-arrived callback. The command handler's result does not feed
		// bChanged.
		if (bChanged) {
			// updates
			informClients(MqttValues.MqttCallbacks.CALL_TRIGGER_ONLINE, 0, 0, bundle);
		} else if (DebugConf.isReallyInDebug(getApplicationContext())) {
			// informs that uh oh... some message has arrived.
			informClients(MqttValues.MqttCallbacks.CALL_MESSAGE_ARRIVED, 0, 0, bundle);
		}
	}

	/**
	 * "Sync" or "SYNC" give 0, "green" gives 1, and empty or unknown names give -1.
	 */
	private int stringToTask(String task) {
		int value = Tasks.SYNC - 1;
		if (!TextUtils.isEmpty(task)) {
			if ("sync".equalsIgnoreCase(task)) {
				value = Tasks.SYNC;
			} else if ("green".equalsIgnoreCase(task)) {
				value = Tasks.GREEN;
			}
		}
		return value;
	}

	/**
	 * Answers only when the address is this user's own and the payload is exactly "1" (case
	 * ignored), by republishing online.
	 */
	private boolean handlePresenceCheck(String topic, String msisdn, String stringPayload) {
		boolean bChanged = false;
		if (msisdn.equalsIgnoreCase(MqttManager.getMyAddress(this)) &&
		        ("1".equalsIgnoreCase(stringPayload))) {

			bChanged = publishIAmOnline();
		}
		return bChanged;
	}

	/**
	 * Acts only on commands for this user and device. A remote-send command starts a sync only
	 * when appendRemoteServerIDs reports a change.
	 */
	private boolean handleCommand(String topic, String user_id, String device_id,
	        String stringPayload) {
		boolean bChanged = false;
		if (user_id.equalsIgnoreCase(MqttManager.getMyUserId(this)) &&
		        device_id.equalsIgnoreCase(MqttManager.getDeviceIdentifier(this))) {
			Command command = new Command(stringPayload);
			String type = command.getType();
			if (type != null) {
				if (type.equals(Command.TYPE_UPDATE_PRESENCE)) {
					bChanged = publishIAmOnline();
				} else if (type.equals(Command.TYPE_SEND_SMS_VIA_SIM)) {
					bChanged = RemoteSIMSendingService.appendRemoteServerIDs(MqttService.this,
							command.getServerIDs());
					// start the thread...
					if (bChanged) {
						SyncoService.startSync(this, 1, false,
								"Remote sending command");
					}
				}
			}
		}
		return bChanged;
	}

	/**
	 * The payload is comma-separated and its first field must be "1": "1,x" on item "sync" queues
	 * the handled acknowledgement and requests a mailbox sync, while "0,x" does nothing. A green
	 * task is only acknowledged.
	 */
	private boolean handleTask(String item, String msg) {
		boolean bChanged = false;
		// check for non zero
		if (!TextUtils.isEmpty(msg)) {
			String[] data = msg.split(",");
			if (data[0].equals("1")) {
				// ok it makes sense
				int task = stringToTask(item);
				if (task == Tasks.SYNC) {
					bChanged = publishTaskHandled(item);
					MailBox.onSyncRequested(this, "Got Mqtt/Sync task");
				} else if (task == Tasks.GREEN) {
					// since we are not changing it here
					// lets turn it off
					bChanged = publishTaskHandled(item);
				}
			}
			if (bChanged) {
				Log.v(TAG, "Handled Task : " + item);
			}
		}
		return bChanged;
	}

	/**
	 * Queues a message built from "0" onto the task topic for this user, device and item; true
	 * means only that it was queued.
	 */
	public boolean publishTaskHandled(String item) {
		boolean bOK = false;
		String topic = Topics.createTaskTopic(MqttManager.getMyUserId(this),
				MqttManager.getDeviceIdentifier(this), item);
		if (topic != null) {
			try {
				MqttMessage message = MqttValues.Messages.toRetainMessage(MqttValues.Messages.toByte("0", true));
				publishToTopic(topic, message);
				bOK = true;
			} catch (Exception e) {
				e.printStackTrace();
				bOK = false;
			}
		} else {
			Log.i(TAG, "publishSyncHandled: topic is null");
		}
		return bOK;
	}

	/**
	 * Any presence message proves the broker link, so the table is marked connected. A sender
	 * missing from MqttManager.getNumbers who is not this user gets unsubscribed and recorded
	 * offline even when the payload is not accepted. Returns true when the table changed or this
	 * device's own online echo arrived.
	 */
	public boolean handlePresenceOnline(String topic, String msisdn, String device_id,
	        String stringPayload) {

		friendsOnline.setNotConnected(false);

		boolean bMine = msisdn.equalsIgnoreCase(MqttManager.getMyAddress(this));
		boolean bGreen = true;
		boolean bMeOnline = false;

		Set<String> contained = MqttManager.getNumbers(this);
		boolean i_am_out_of_it = !contained.contains(msisdn);

		if (i_am_out_of_it && !bMine) {

			unsubscribeThreaded(topic);
			bGreen = false;
		}

		if (!TextUtils.isEmpty(stringPayload)) {
			stringPayload = stringPayload.trim();
		}

		boolean online = MqttValues.Messages.isPayloadOnline(stringPayload);
		boolean accepted = MqttValues.Messages.isPayloadAccepted(stringPayload);

		if (msisdn.equalsIgnoreCase(MqttManager.getMyUserId(this)) &&
		        device_id.equalsIgnoreCase(MqttManager.getDeviceIdentifier(this)) &&
		        online) {
			 // When this device's own online message comes back and topics are current, the
			 // pending check is cancelled and the timestamp becomes 0, so later presence messages
			 // no longer touch the alarm.
			 boolean data = MqttManager.isTopicsUpToDate(this);
			 if (data) {
				 stopAlarmForPublishCheck();
				 postOnlineTimestamp = 0;
			 }
			bMeOnline = true;
		} else if (postOnlineTimestamp > 0 && hasAlarmForPublishCheck()) {
			setAlarmForPublishCheck();
		}

		boolean bChanged = false;
		if (accepted || !bGreen) {

			// The stored value is true only for a tracked sender with an online payload.
			boolean value = bGreen && online;
			long timestamp = MqttValues.Messages.getPayloadTimestamp(stringPayload);
			bChanged = friendsOnline.put(this, msisdn, value, timestamp);
		}

		return (bChanged || bMeOnline);
	}

	/**
	 * Queues the unsubscribe on the MQTT thread with tag 5 instead of calling the client from
	 * inside the callback.
	 */
	private void unsubscribeThreaded(final String topic) {
		mConnHandler.post(new ThrowableHandledRunnable(this, 5) {
			@Override
			public void wrappedRun() throws Throwable {
				unsubscribeFromTopic(topic);
			}
		});
	}

	/**
	 * Removes every stored topic in a single client call and then from the store; nothing happens
	 * when the store has no topics.
	 */
	private void updateUnsubscribeAll() throws Exception {
		if (MqttManager.hasSubscriptions(getApplicationContext())) {
			HashSet<String> unsubscribe = MqttManager.getTopics(this);
			int toRemove = unsubscribe.size();
			if (toRemove > 0) {
				String[] topicsRemove = unsubscribe.toArray(new String[toRemove]);
				mClient.unsubscribe(topicsRemove);
				MqttManager.removeTopics(getApplicationContext(), unsubscribe);
			}
		}
	}

	/**
	 * Compares stored topics with the ones MqttManager says should exist. With stored {a, b},
	 * wanted {b, c} and force false, c is subscribed and a unsubscribed; with force true, b and c
	 * are both subscribed again. Subscriptions are made before unsubscriptions, and the store
	 * changes only after each client call returns.
	 */
	private void updateSubscriptions(final boolean force) throws Exception {

		HashSet<String> unsubscribe = new HashSet<String>();
		HashSet<String> subscribes = new HashSet<String>(
				MqttManager.createPossibleSubscriptions(this));
		ArrayList<String> topics = new ArrayList<String>(MqttManager.getTopics(this));

		boolean bCommand = false;

		for (String topic : topics) {

			if (topic.endsWith("command")) {
				bCommand = true;
			}

			if (subscribes.contains(topic)) {
				if (!force)
					subscribes.remove(topic);
			} else {
				unsubscribe.add(topic);
			}
		}

		int toAdd = subscribes.size();
		if (toAdd > 0) {
			int[] qos = new int[toAdd];
			Arrays.fill(qos, MQTT_QOS_1);

			String[] topicsAdd = subscribes.toArray(new String[toAdd]);
			// Command topics go up to QoS 2 only when some stored topic already ended in
			// "command"; qos[i] stays aligned with topicsAdd[i] because both come from the same
			// array.
			if (topicsAdd != null && bCommand) {
				int value = topicsAdd.length;
				for (int i = 0; i < value; i++) {
					if (topicsAdd[i].endsWith("command")) {
						qos[i] = MQTT_QOS_2;
					}
				}
			}

			mClient.subscribe(topicsAdd, qos);
			MqttManager.appendTopics(getApplicationContext(), subscribes, false);
		}

		int toRemove = unsubscribe.size();
		if (toRemove > 0) {
			String[] topicsRemove = unsubscribe.toArray(new String[toRemove]);
			mClient.unsubscribe(topicsRemove);
			MqttManager.removeTopics(getApplicationContext(), unsubscribe);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mMessenger.getBinder();
	}

	/**
	 * Checks whether the MQTT client exists and is connected
	 * 
	 * @return boolean true if we are connected false otherwise
	 */
	private boolean isAlreadyConnected() {
		return ((mClient != null) && mClient.isConnected());
	}

	/**
	 * Checks if the MQTT Service has connectivity
	 * 
	 * @return true if connected, false otherwise.
	 */
	private boolean isOnline() {
		// The manager is fetched lazily; the network must be both available and connected to
		// count.
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (mConnectivityManager != null) {
			NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable() && ni.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the active network's ConnectivityManager type, or -2 when there is no active
	 * network.
	 */
	private int	connectivityType() {
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (mConnectivityManager != null) {
			NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
			if (ni != null)
				return ni.getType();
		}
		return -2;
	}

	/**
	 * Checks if the device is connected over Wi-Fi
	 * 
	 * @return true if connected over Wi-Fi, false otherwise.
	 */
	public boolean isWifiConnected(Context context) {
		// The context argument is used only when the manager has not been fetched yet.
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) context
			        .getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (mConnectivityManager != null) {
			NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable() && ni.isConnected()) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				}
			}
		}
		return false;
	}

	public MQTTConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	@TargetApi(14)
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * MqttManager picks the interval from the Wi-Fi state; it is read on every connect, so a
	 * network change can change it.
	 */
	private int	keepAliveSeconds() {
		return MqttManager.getKeepAliveInterval(this, isWifiConnected(this));
	}

	@Override
	public void notifyThatExceptionHappened(Throwable e, int whenItHappened) {
		// Only MqttExceptions are acted on; other throwables from queued tasks are ignored.
		if (e instanceof MqttException) {
			handleException((MqttException) e,
					((MqttException) e).getReasonCode(), whenItHappened);
			return;
		} else {
			switch (whenItHappened) {
			}
		}
	}

	/**
	 * The switch uses the code argument and the reason is only logged. Client-exception and
	 * connection-lost codes recurse into a wrapped MqttException cause.
	 */
	protected void handleException(final MqttException e, int code, final int whatAreYouDoing) {
		int reason = e.getReasonCode();
		Log.v(TAG, "handleException: [" + reason + "] happened: ["
				+ MqttValues.ErrorHappened.toString(whatAreYouDoing) + "]");

		switch (code) {
			case MqttException.REASON_CODE_CLIENT_EXCEPTION:
			case MqttException.REASON_CODE_CONNECTION_LOST: {
				Throwable causedBy = e.getCause();
				if (causedBy instanceof MqttException) {
					MqttException me = (MqttException) causedBy;
					handleException(me, me.getReasonCode(), whatAreYouDoing);
				} else if (causedBy instanceof NetworkErrorException) {}
				break;
			}
			case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
				if (isOnline()) {
					// On failed authentication it refreshes user info on the MQTT thread. Success,
					// a SOAP fault with an ID other than -1 and not in the listed set, a fault
					// without an error, or a non-SOAP throwable get tracked. An ID of -1 is not
					// tracked, and the listed IDs log the user out instead.
					mConnHandler.post(new Runnable() {
						@Override
						public void run() {
							boolean success;
							boolean bigProblem = true;
							try {
								success = Connector.updateUserInfo(MqttService.this);
								bigProblem = false;
							} catch (Throwable e1) {
								if (e1 instanceof SoapFaultException) {
									SoapFaultError error = ((SoapFaultException) e1).getError();
									if (error != null) {
										int errorID = error.getErrorID();
										if ((errorID == 6712) || (errorID == 6715) || (errorID == 5)) {
											HolaUtils.kickUser(MqttService.this, 2);
											bigProblem = false;
										} else if (-1 != errorID) {
											bigProblem = true;
										} else {
											bigProblem = false;
										}
									} else {
										bigProblem = true;
									}
								}
								success = false;
							}
							if (success || bigProblem) {
								HolaTrack.trackError(MqttService.this, "MQTT", "Authentication fail only at MQTT.");
							}
						}
					});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Logs the whole chain of MqttException causes, with a separator line between levels.
	 */
	private void logException(MqttException e, int reasonCode) {
		MqttManager.logDebugException(e);

		Log.w(TAG, "logException: [" + reasonCode + "]: ", e);

		Throwable causedBy = e.getCause();
		if (causedBy instanceof MqttException) {

			Log.d(TAG, "-------------------------------------");

			MqttException me = (MqttException) causedBy;
			logException(me, me.getReasonCode());
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered at once. The disconnect and the looper quit run as one task
		// after work queued earlier; anything posted after quit is not run.
		super.onDestroy();

		if (connectivityReceiverRegistered) {
			unregisterReceiver(netConnReceiver);
			netConnReceiver = null;
			connectivityReceiverRegistered = false;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSubscriptionsReceiver);
		mConnHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isAlreadyConnected()) {
					try {
						mClient.disconnect();
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
				mConnHandler.getLooper().quit();
			}
		});
	}

	private void defineConnectionToBroker() {

		// Falls back to in-memory persistence when the file store under the cache directory cannot
		// be created. Options are built before the client. If the client cannot be built, mClient
		// stays null and later start requests stop the service.
		try {
			mDataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
		} catch (Exception e) {
			mDataStore = null;
			mMemStore = new MemoryPersistence();
		}

		initMqttConnectOptions();

		try {
			mClient = new MqttClientPing(getConnectivityURL(this), mDeviceId,
			        (mDataStore != null ? mDataStore : mMemStore));
		} catch (MqttException e) {
			mClient = null;
			connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
		}
	}

	/**
	 * Runs at creation and before every connect, so the keep-alive, credentials and last will
	 * reflect current state. The will topic is saved to MqttPrefs for publishIAmLeaving; with no
	 * will topic the service asks to stop.
	 */
	private void initMqttConnectOptions() throws IllegalArgumentException {
		// Create connection spec
		if (mOpts == null) {
			mOpts = new MqttConnectOptions();
		}
		mOpts.setCleanSession(
				Dmqtt.isConnectWithCleanSession(getApplicationContext()));
		// Set keep alive interval
		keepAliveThatHasSet = keepAliveSeconds();
		mOpts.setKeepAliveInterval(keepAliveThatHasSet);

		String username = MqttManager.getMyAddress(this);
		if (username != null) {
			mOpts.setUserName(username);
			mOpts.setPassword(MqttManager.createPassword(this));
		}

		String topic = MqttValues.MqttLastWill.getTopic(getApplicationContext());
		if (topic != null) {
			MqttPrefs.setMyTopic(getApplicationContext(), topic);
			mOpts.setWill(topic, MqttValues.MqttLastWill.getPayload(),
					MqttValues.MqttLastWill.getQualityOfService(),
					MqttValues.MqttLastWill.isRetained());
		} else {
			stopSelf();
		}
	}

	/**
	 * Still connected on the same network type, it only confirms the status and resets the
	 * backoff. On a changed type it disconnects and reconnects. The connect blocks the calling
	 * thread. Success arms the ping alarm and cancels reconnection alarms; failure arms a
	 * reconnection alarm unless one is pending and reports with tag 1.
	 */
	private boolean connectToBroker() {
		if (isAlreadyConnected()) {
			int currentTpye = connectivityType();
			boolean bChanged = (connectionType != currentTpye);
			if (!bChanged) {
				connectionStatus = MQTTConnectionStatus.CONNECTED;
				friendsOnline.setNotConnected(false);
				stopReconnectionAlarms();
				return true;
			} else {
				try {
					mClient.disconnect();
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
		initMqttConnectOptions();

		try {
			int currentTpye = connectivityType();
			mClient.setCallback(this);
			mClient.connect(mOpts);
			connectionStatus = MQTTConnectionStatus.CONNECTED;
			connectionType = Integer.valueOf(currentTpye);
			friendsOnline.setNotConnected(false);
			scheduleNextPing();
			stopReconnectionAlarms();
			return true;
		} catch (MqttException e) {
			// Schedule a reconnect, if we failed to connect
			connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
			if (!hasScheduledReconnection()) {
				startReconnectionAlarm();
			}
			handleException(e, e.getReasonCode(), 1);
		}
		return false;
	}

	/**
	 * Subscribing runs the usual diff; unsubscribing drops every stored topic on the MQTT thread
	 * with tag 10.
	 */
	private void subscriptionGreens(boolean bSubscribe, final boolean force) {
		if (bSubscribe) {
			fixSubscriptionsThreaded(force);
		} else {
			mConnHandler.post(new ThrowableHandledRunnable(this, 10) {
				@Override
				public void wrappedRun() throws Throwable {
					updateUnsubscribeAll();
				}
			});
		}
	}

	/**
	 * With MQTT disabled it unsubscribes everything, even without checking connectivity; when
	 * enabled it diffs only while online and connected, and otherwise does nothing.
	 */
	private void fixSubscriptions(boolean force) throws Exception {
		if (!MqttManager.isMqttEnabled(getApplicationContext())) {
			updateUnsubscribeAll();
		} else if (isOnline() && isAlreadyConnected()) {
			updateSubscriptions(force);
		}
	}

	private void fixSubscriptionsThreaded(final boolean force) {
		// Tags 10 and 9 tell forced and unforced runs apart in notifyThatExceptionHappened.
		mConnHandler.post(new ThrowableHandledRunnable(this, force ? 10 : 9) {
			@Override
			public void wrappedRun() throws Throwable {
				fixSubscriptions(force);
			}
		});
	}

	/**
	 * The weak reference keeps queued messages from holding a destroyed service; messages the
	 * service does not handle, or that arrive after it is gone, fall through to Handler's default
	 * handling.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<MqttService> mReference;

		IncomingHandler(MqttService reference) {
			super();
			mReference = new WeakReference<MqttService>(reference);
		}

		@Override
		public void handleMessage(Message msg) {
			boolean bHandled = false;
			MqttService reference = mReference.get();
			if (reference != null)
				bHandled = reference.handleMessage(msg);
			if (!bHandled)
				super.handleMessage(msg);
		}
	}

	private void debugSomething(int type) {
		switch (type) {
			case MqttValues.MqttDebugIds.FIX_RUNNING_NOTIFICATIONS:
				debugNotificationFix(null);
				break;
		}
	}

	/**
	 * Cancels the ongoing notification with Dmqtt's ID; text is not read.
	 */
	public void debugNotificationFix(String text) {
		NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationMgr.cancel(Dmqtt.MQTT_NOTIFICATION_ONGOING);
	}

	/**
	 * Runs on the MQTT thread. A change in network type, or a -1 or -2 on either side, forces a
	 * reconnect even while connected; the same type reconnects only after an unknown failure or
	 * while waiting for internet. For example, last connected on type 1 and now on type 0
	 * reconnects, while type 1 again with status CONNECTED does nothing. Losing the network goes
	 * through userTurnToOffline.
	 */
	private class NetworkConnectionIntentReceiver extends BroadcastReceiver {
		/***
		 * As soon as the connectivity is available again, connect
		 */
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (isOnline()) {
				int currentTpye = connectivityType();
				boolean bChanged = (connectionType != currentTpye) ||
				        ((connectionType < 0) || (currentTpye < 0));
				if (bChanged || (connectionStatus == MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON)
				        || (connectionStatus == MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET)) {
					if (connectToBroker()) {
						inititializeMyConnection();
					}
				}
			} else {
				userTurnToOffline();
			}
		}
	}

	/**
	 * Creates the table if needed and reloads saved data whenever it is empty, so an empty table
	 * is refilled on each call.
	 */
	public static MqttOnline getOnlineFriends(Context caller) {
		if (friendsOnline == null) {
			friendsOnline = new MqttOnline();
		}
		if (friendsOnline.isEmpty()) {
			MqttManager.loadLastOnlineData(caller, friendsOnline);
		}
		return friendsOnline;
	}

	public void rebroadcastStatus() {
	}

	/**
	 * The disconnect is queued, while the status change and the client notification happen
	 * immediately on the caller's thread.
	 */
	private void userTurnToOffline() {
		getOnlineFriends(this).setNotConnected(true);
		if (isAlreadyConnected()) {
			mConnHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						mClient.disconnect();
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
			});
		}
		connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
		informClients(MqttValues.MqttCallbacks.CALL_TRIGGER_ONLINE, 0, 0, null);
	}

	/**
	 * Each alarm is checked with FLAG_NO_CREATE before cancelling; stopping reconnection alarms
	 * also resets the backoff interval.
	 */
	public void clearAlarms() {
		if (hasScheduledKeepAlive()) {
			stopKeepAlive();
		}
		if (hasScheduledReconnection()) {
			stopReconnectionAlarms();
		}
		if (hasAlarmForPublishCheck()) {
			stopAlarmForPublishCheck();
		}
	}

	private boolean hasScheduledReconnection() {
		Intent i = createReconnectionIntent();
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
		// just to check.
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_RECONNECT, i,
				PendingIntent.FLAG_NO_CREATE);
		return (pi != null);
	}

	private void startReconnectionAlarm() {
		Intent i = createReconnectionIntent();
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_RECONNECT, i, 0);
		// The delay comes from MqttPrefs' backoff; RTC_WAKEUP wakes the device to retry.
		long timeout = MqttPrefs.getNextReconnectionInterval(getApplicationContext());
		long whenFire = (System.currentTimeMillis() + timeout);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, whenFire, pi);
	}

	private void stopReconnectionAlarms() {
		MqttPrefs.resetReconnectionInterval(getApplicationContext());
		Intent i = createReconnectionIntent();
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_RECONNECT, i, 0);
		mAlarmManager.cancel(pi);
	}

	/**
	 * Matching uses action and component, so an intent rebuilt here matches the PendingIntent
	 * behind the scheduled alarm.
	 */
	private Intent createReconnectionIntent() {
		Intent i = new Intent();
		i.setAction(ACTION_RECONNECT);
		i.setClass(this, MqttService.class);
		return i;
	}

	private void setAlarmForPublishCheck() {
		Intent i = createIntentPublishCheck();
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_SUBSCRIBE_CHECK, i, 0);
		long whenFire = (System.currentTimeMillis() + WAIT_TIME_TO_LISTEN_ONLINE);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, whenFire, pi);
	}

	private boolean hasAlarmForPublishCheck() {
		Intent i = createIntentPublishCheck();
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_SUBSCRIBE_CHECK, i,
				PendingIntent.FLAG_NO_CREATE);
		return (pi != null);
	}

	private void stopAlarmForPublishCheck() {
		Intent i = createIntentPublishCheck();
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_SUBSCRIBE_CHECK, i, 0);
		mAlarmManager.cancel(pi);
	}

	private Intent createIntentPublishCheck() {
		Intent i = new Intent();
		i.setAction(ACTION_SUBSCRIBE_CHECK);
		i.setClass(this, MqttService.class);
		// Alarm-fired checks therefore always run as forced checks.
		i.putExtra(EXTRA_FORCE_SUBSCRIBE, true);
		return i;
	}

	private void scheduleNextPing() {

		Intent i = createPingIntent();
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_ALIVE, i, 0);

		// keepAliveThatHasSet seconds, converted by MqttValues.convertToMillis, so the next ping
		// falls one keep-alive interval after now.
		long timeout = MqttValues.convertToMillis(keepAliveThatHasSet);
		long whenFires = (System.currentTimeMillis() + timeout);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, whenFires, pi);
	}

	private void stopKeepAlive() {
		Intent i = createPingIntent();
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_ALIVE, i, 0);
		mAlarmManager.cancel(pi);
	}

	/**
	 * Synchronized on the service, the same lock used by handleStart, publication and
	 * publishToTopic.
	 */
	private synchronized boolean hasScheduledKeepAlive() {
		Intent i = createPingIntent();
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				UNIQUE_PENDING_ID_ALIVE, i,
				PendingIntent.FLAG_NO_CREATE);
		return (pi != null);
	}

	private Intent createPingIntent() {
		Intent i = new Intent();
		i.setAction(ACTION_KEEPALIVE);
		i.setClass(this, MqttService.class);
		return i;
	}
}
