package com.talvaren.client.connect.mqtt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.Prefs;
import com.talvaren.client.service.ContactUploadService;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.test.Print;
import com.talvaren.client.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The Class MqttManager holds static helpers for @MqttService:
 * the file operations on the stored numbers, topics and online data,
 * the service action intents and the various helper methods dependent
 * on the current State of data, that should be loosely accessible
 */
public class MqttManager {
	
	private static final String FILE_TOPICS = "mqttTopics.dat";
	private static final String FILE_ONLINE = "online.dat";
	private static final String FILE_NUMBERS = "mqttNums.dat";
	public static final String TAG = "MqttManager";

	
	/**
	 * Start-up rule. In debug with run-on-startup set, START is sent even if the service already
	 * runs. Otherwise START is sent only when it is not running. If the user chose to be offline,
	 * STOP is sent whether it runs or not.
	 */
	public static void init(Context context) {
		if(DebugConf.isReallyInDebug(context) && Dmqtt.isServiceRunOnStatup(context) && MqttManager.isMqttEnabled(context)){
			MqttManager.actionStart(context);
		} else if (!isServiceRunning(context) && MqttManager.isMqttEnabled(context)) {
			MqttManager.actionStart(context);
		} else if (!MqttManager.isMqttEnabled(context)){
			MqttManager.actionStopLogout(context);
		}
	}

	public static boolean isMqttEnabled(Context context) {
		return !Prefs.isUserSelectedBeingOffline(context);
	}

	public static boolean isServiceRunning(Context context) {
		return Utils.isServiceRunning(context, MqttService.class);
	}
	
	public static void shutdown(Context appContext) {
		MqttManager.actionStopLogout(appContext);

	}
	
	/**
	 * Getter for my Address (MSISDN)
	 * 
	 * @param context the context
	 * @return the MSISDN without leading "+" character
	 */
	public static String getMyAddress(Context context) {
		String address = Prefs.getUserAddress(context);
		return cleanMsisdn(address);
	}
	
	/**
	 * Getter for my unique id
	 * 
	 * @param context the context
	 * @return the my user id
	 */
	public static String getMyUserId(Context context) {
		return Prefs.getUserID(context);
	}
	
	/**
	 * Null or empty input gives null. Only one leading "+" is stripped, e.g. "+34600" becomes
	 * "34600", and every other character is kept.
	 */
	public static String cleanMsisdn(String number) {
		if(TextUtils.isEmpty(number)) {
			number = null;
		} else if(number.startsWith("+")) {
			number = number.replaceFirst("\\+", "");
		}
		return number;
	}

	
	/**
	 * Overwrites the numbers file with the whole set and returns false if opening or writing
	 * throws. Flush and close run in finally, so the stream is released even after a failed write.
	 */
	private static boolean saveNumbers(Context context, Set<String> numbers) {
		FileOutputStream fOut = null;
		ObjectOutputStream osw = null;

		boolean result = false;

		try {
			fOut = context.openFileOutput(FILE_NUMBERS, Context.MODE_PRIVATE);
			osw = new ObjectOutputStream(fOut);

			osw.writeObject(numbers);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (osw != null) {
					osw.flush();
					osw.close();
				}
			} catch (Exception ignored) {
			}
		}
		return result;
	}
	
	/**
	 * Always returns a new mutable set, never null. A missing, unreadable or wrongly typed file
	 * gives an empty set, so "no file" and "no numbers" look the same.
	 */
	public static HashSet<String> getNumbers(Context context) {
		HashSet<String> numbers = new HashSet<String>();

		FileInputStream fIn = null;
		try {
			fIn = context.openFileInput(FILE_NUMBERS);
			ObjectInputStream osr = new ObjectInputStream(fIn);
			@SuppressWarnings("unchecked")
			HashSet<String> prevRegistered = (HashSet<String>) osr.readObject();
			if (prevRegistered != null) {
				numbers.addAll(prevRegistered);
			}

			osr.close();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		} finally {
			closeQuietly(fIn);
		}
		return numbers;
	}
	
	/**
	 * Utility to check the content of the Registered green Numbers list
	 * @param context
	 */
	public static void debugShowGreen(final Context context) {
		// Sorted copy only for display; the stored set has no order.
		String[] numbers = getNumbers(context).toArray(new String[0]);
		Arrays.sort(numbers);
		StringBuilder cache = new StringBuilder();
		cache.append("Green Numbers:\n").append(Arrays.toString(numbers)).append("\n");
		new AlertDialog.Builder(context).setTitle("Green Numbers").setMessage(cache.toString())
		.setNegativeButton(android.R.string.cancel, null)
		.setNeutralButton("Sync Greens", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Try to re-sync greens using the @ContactUploadService
				ContactUploadService.uploadNow(context, 1, true);
			}
		}).create().show();
	}

	/**
	 * Creates all possible subscriptions and topics that are possible with empty/minimal data
	 */
	public static Set<String> createPossibleSubscriptions(Context context) {
		Set<String> topics = getNumbers(context);
		// The size is only an initial capacity; up to five own topics plus one per number may be
		// added.
		Set<String> myTopics = new HashSet<String>(topics.size()+4);
		/******************/
		//Command channel topic
		String myTopic;
		myTopic = Topics.createMyCommandTopic(context);
		if (!TextUtils.isEmpty(myTopic)) {
			myTopics.add(myTopic);
		}
		/******************/
		//Own status topic
		myTopic = Topics.createMyTopic(context);
		if (!TextUtils.isEmpty(myTopic)) {
			myTopics.add(myTopic);
		}
		/******************/
		//My presence topic
		String myAddress = getMyAddress(context);
		if (!TextUtils.isEmpty(myAddress)) {
			myTopics.add(Topics.createFriendPresenceTopic(myAddress));
		}
		/******************/
		
		//User sync topic
		String userID = getMyUserId(context);
		// The task topic needs both the user id and the device id, while the user sync topic needs
		// only the user id.
		String physicalDeviceId = getDeviceIdentifier(context);
		if (!TextUtils.isEmpty(userID)) {
			myTopics.add(Topics.createUserSyncTopic(userID));
			if(!TextUtils.isEmpty(physicalDeviceId)) {
				myTopics.add(Topics.createTaskTopic(userID, physicalDeviceId));
			}
		}
		
		/******************/
		//Friendlist topics
		String topicString = "";
		// Each stored number becomes a friend presence topic. Null or empty results are skipped,
		// and duplicates collapse in the set.
		for (String number : topics) {
			if ((topicString = Topics.createFriendPresenceTopic(number)) != null && !TextUtils.isEmpty(topicString)) {
				myTopics.add(topicString);
			}
		}
		/******************/	

		return myTopics;
	}

	public static String getDeviceIdentifier(Context context) {
		// String.valueOf turns a null into "null", so both a missing value and -1 end up as null
		// here.
		String physicalDeviceId = String.valueOf(Prefs.getDeviceID(context));
		if ("null".equals(physicalDeviceId) || "-1".equals(physicalDeviceId)) {
			physicalDeviceId = null;
		}
		return physicalDeviceId;
	}

	public static boolean hasSubscriptions(Context context) {
		// Reads the topics file on every call.
		Set<String> subscribed = getTopics(context);
		return (subscribed.size() > 0);
	}

	/**
	 * cleanSession is passed on as clear_old, so true replaces every stored topic with this single
	 * one.
	 */
	public static void appendTopic(final Context context, final String topicWildcard, final boolean cleanSession) {
		HashSet<String> subscribed = new HashSet<String>();
		subscribed.add(topicWildcard);
		appendTopics(context, subscribed, cleanSession);
	}

	public static void removeTopic(final Context context, final String topicWildcard) {
		// Even if the topic is not stored, the file is rewritten.
		Set<String> subscribed = getTopics(context);
		subscribed.remove(topicWildcard);
		saveTopics(context, subscribed);
	}

	public static void removeTopics(final Context context, final HashSet<String> topicWildcards) {
		Set<String> subscribed = getTopics(context);
		subscribed.removeAll(topicWildcards);
		saveTopics(context, subscribed);
	}
	
	/**
	 * This method will append more topics to the set of currently registered topics
	 * @param context
	 * @param topicWildcardsSet
	 * @param clear_old
	 */
	public static void appendTopics(final Context context, final HashSet<String> topicWildcardsSet, boolean clear_old) {
		Set<String> msgs = getTopics(context);
		// With clear_old the file ends up holding exactly topicWildcardsSet.
		if (clear_old) {
			msgs.clear();
		}		
		msgs.addAll(topicWildcardsSet);
		saveTopics(context, msgs);
	}

	/**
	 * Replaces the whole topics file; returns false if opening or writing throws.
	 */
	public static boolean saveTopics(Context context, Set<String> numbers) {
		FileOutputStream fOut = null;
		ObjectOutputStream osw = null;
	
		boolean result = false;
	
		try {
	
			fOut = context.openFileOutput(FILE_TOPICS, Context.MODE_PRIVATE);
	
			osw = new ObjectOutputStream(fOut);
	
			osw.writeObject(numbers);
			result = true;			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	
			try {
				if (osw != null) {
					osw.flush();
					osw.close();
				}
			} catch (Exception ignored){}
		}	
		return result;
	}
	
	public static HashSet<String> getTopics(Context context) {
		HashSet<String> numbers = new HashSet<String>();
	
		FileInputStream fIn = null;
		try {
			fIn = context.openFileInput(FILE_TOPICS);
			ObjectInputStream osr = new ObjectInputStream(fIn);
			@SuppressWarnings("unchecked")
			HashSet<String> prevRegistered = (HashSet<String>) osr.readObject();
			if (prevRegistered != null) {
				numbers.addAll(prevRegistered);
			}
			osr.close();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		} finally {
			closeQuietly(fIn);
		}
		return numbers;
	}
	
	/**
	 * Utility method, to create a Bundle with Mqtt information
	 *
	 * @param topic the topic
	 * @param message the message
	 * @return the bundle
	 */
	public static Bundle createBundle(String topic, MqttMessage message) {
		Bundle data = new Bundle();
		data.putString("topic", topic);
		data.putLong("timestamp", System.currentTimeMillis());
		// The payload bytes are decoded with the platform default charset.
		data.putString("message", new String(message.getPayload()));
		data.putBoolean("retained", message.isRetained());
		data.putBoolean("duplicate", message.isDuplicate());
		data.putInt("qos", message.getQos());
		return data;
	}

	/**
	 * Utility method to turn the @MqttMessage's content to a String representation  
	 * @param msg
	 * @return Return the string representation
	 */
	public static String toString(MqttMessage msg) {
		// The " (R)" suffix is added only for retained messages.
		return new StringBuilder(msg.toString()).append(" QoS: ").append(msg.getQos()).append(msg.isRetained()?" (R)":"").toString();
	}

	public static String debugGetKeepAlive(Context context) {
		// Always reports the WIFI value.
		int value = getKeepAliveInterval(context, true);
		return String.valueOf(value);
	}
	
	/**
	 * WARNING!
	 * Removes the ENTIRE numbers, topics and online data from the <br/>
	 * Internal storage files.
	 */
	public static void clearAllData(final Context context) {
		//Empty all subscribed topics
		saveTopics(context, new HashSet<String>());
		//Unregister to presence
		saveNumbers(context, new HashSet<String>());
		//Clear the online data
		MqttManager.saveOnlines(context, new MqttOnline());
		//Clear the incoming/data member variable
		MqttService.getOnlineFriends(context).clear();
	}
	
	/**
	 * This method will work as somesort of clearing cache, without removing the numbers, that we
	 * use for presence checks.
	 * @param context
	 */
	public static void clearAllButNumbersData(final Context context) {
		//Empty all subscribed topics
		saveTopics(context, new HashSet<String>());
		//Clear the online data
		MqttManager.saveOnlines(context, new MqttOnline());
		//Clear the incoming/data member variable
		MqttService.getOnlineFriends(context).clear();
	}
	
	/**
	 * WARNING!
	 * Removes the ENTIRE topics, from the <br/>
	 * Internal storage files.
	 */
	public static void clearSubscriptions(final Context context) {
		//Empty all subscribed topics
		saveTopics(context, new HashSet<String>());
	}

	public static char[] createPassword(Context context) {
		String section = Prefs.getSessionID(context);
		// An empty session id gives an empty password.
		return TextUtils.isEmpty(section)?new char[0]:section.substring(0,20).toCharArray();
	}

	//MQTTService Actions as intents
	public static void actionKeepalive(final Context ctx) {
		// These action strings are what MqttService receives; startService also starts the service
		// if it is not running.
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction("MqttService.KEEPALIVE");
		ctx.startService(i);
	}
	
	/**
	 * Sends the STOP action to the service.
	 * Use this intent inplace of a LOGOUT
	 * @param ctx
	 */
	public static void actionStopLogout(final Context ctx) {
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction("MqttService.STOP");
		ctx.startService(i);
	}
	
	/**
	 * Sends the CLEAN_SESSION action to the service.
	 * @param ctx
	 */
	public static void actionCleanSession(final Context ctx) {
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction("MqttService.CLEAN_SESSION");
		ctx.startService(i);
	}
	
	public static void actionStart(final Context ctx) {
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction("MqttService.START");
		ctx.startService(i);
	}
	
	/**
	 * Gets the current interval for the KeepAlive parameter. Based on current
	 * network and environment conditions this will return different values
	 * 
	 * @param context the context
	 * @return the keep alive interval
	 */
	protected static int getKeepAliveInterval(Context context, boolean isConnectedToWIFI) {
		// Non-debug builds always give 240 on WIFI and 720 otherwise. In debug a positive Dmqtt
		// value v is used as is on WIFI and tripled otherwise, e.g. 100 gives 300. A non-positive
		// v falls back to 240/720.
		final int keepAliveTime;
		if (DebugConf.isReallyInDebug(context)){
			int set_value = Dmqtt.getKeepAliveInterval(context);
			if ( set_value > 0) {
				if (isConnectedToWIFI ) {
					keepAliveTime = set_value;
				} else {
					keepAliveTime = 3*set_value;
				}
			} else {
				//NO set time
				keepAliveTime =  isConnectedToWIFI ? 240 : 720;
			}
		} else {
			//Just use a hardcoded value
			keepAliveTime =  isConnectedToWIFI ? 240 : 720;
		}
		return keepAliveTime;
	}

	public static String getBrokerHost(Context context) {
		// The host depends on the connection environment flag; staging takes the host of
		// DebugConf.getStagingHost without its port.
		return DebugConf.getConnectionEnvironment(context) ? "broker.example" : DebugConf.getStagingHost(context).split(":")[0];
	}

	public static void logDebugException(MqttException mqttExc) {
		Log.v(TAG, "MqttException: ["+mqttExc.getReasonCode()  + "] " + Print.strStaticFinalField(MqttException.class,mqttExc.getReasonCode()));
	}
	
	private static boolean notifyRegisteredFileUpdated(Context context, boolean force) {
		// A local broadcast reaches receivers in this app process only.
		Intent intent = new Intent("MqttService.SUBSCRIBE_CHANGE");
		intent.putExtra("MqttService.EXTRA_FORCE_SUBSCRIBE", force);
		return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public static boolean saveNumbersNotify(Context context,Set<String> listOfNumbers, boolean force) {		
		Set<String> numbers = getNumbers(context);
		// The write is skipped when the new set equals the stored one by size and contents, unless
		// force is set. For example, stored {a,b} and new {b,a} cause no write.
		boolean result = force || !(listOfNumbers.size() == numbers.size() && numbers.containsAll(listOfNumbers));
		
		if (result) {
			result = saveNumbers(context, listOfNumbers);
		}
		
		// True only when the file was written and the broadcast reached at least one receiver.
		// Unchanged data or a failed write returns false and sends no broadcast.
		return !result || !notifyRegisteredFileUpdated(context,force) ? false : true;
	}
	
	public static boolean isTopicsUpToDate(Context context) {
		Set<String> topics = getTopics(context);
		Set<String> newTopics = createPossibleSubscriptions(context);
		// Any topic missing from or extra in the stored file makes this false.
		return topics.size() == newTopics.size() && topics.containsAll(newTopics);
	}
	
	
/********************************************************
 *	This Part handles the stored Online data of the
 *	friends: the online status and last seen
 *	for the friendlist.
 ********************************************************/
	public static boolean loadLastOnlineData(final Context context, MqttOnline friendsOnline) {
		friendsOnline =friendsOnline != null ? friendsOnline : new MqttOnline();
		FileInputStream fIn = null;
		try {
			fIn = context.openFileInput(FILE_ONLINE);
			ObjectInputStream osr = new ObjectInputStream(fIn);
			// Merges the stored devices and last-seen data into friendsOnline without clearing
			// what it already holds; the stored notConnected flag is not copied.
			MqttOnline prevDevices = (MqttOnline) osr.readObject();
			if (prevDevices != null) {
					HashSet<String> online = prevDevices.getOnlineDeviceIdentifiers();
					if (online == null) {
						online = new HashSet<String>();
					}
					friendsOnline.putAllOnlineDeviceIdentifiers(online);
					//Last seen HashMap.
					HashMap<String, Long> offline = prevDevices.getLastSeenOfflines();
					if (offline == null) {
						offline = new HashMap<String, Long>();
					}
					friendsOnline.putAllLastSeenData(offline);
			}
			osr.close();
			// True when the file was read, even if it held null. False when the file is missing or
			// unreadable.
			return true;
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		} finally {
			closeQuietly(fIn);
		}
		return false;
	}

	private static void closeQuietly(FileInputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception ignored) {
		}
	}

	
	/**
	 * Serializes the whole object, including the notConnected flag.
	 */
	public static boolean saveOnlines(Context context, MqttOnline mqttOnline) {
		FileOutputStream fOut = null;
		ObjectOutputStream osw = null;
	
		boolean result = false;
	
		try {
	
			fOut = context.openFileOutput(FILE_ONLINE, Context.MODE_PRIVATE);
	
			osw = new ObjectOutputStream(fOut);
	
			osw.writeObject(mqttOnline);
			result = true;			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	
			try {
				if (osw != null) {
					osw.flush();
					osw.close();
				}
			} catch (Exception ignored){}
		}	
		return result;
	}

	/**
	 * Debug utility for analysing the 3 files used by the MqttService
	 * @param context
	 */
	public static String debugFileInfo(Context context) {
		return Print.strFileinfo(context, FILE_NUMBERS)+"\n"
				+ Print.strFileinfo(context, FILE_TOPICS)+"\n"
				+ Print.strFileinfo(context, FILE_ONLINE);
	}
}
