package com.talvaren.client.connect.mqtt;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.format.Time;

import com.talvaren.client.App;
import com.talvaren.client.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Serialized to the online file; changing serialVersionUID makes previously saved files
 * unreadable, and loading then returns false.
 */
public class MqttOnline implements Serializable {
	/**
	 * The Serial Version UID Number
	 */
	private static final long serialVersionUID = 5973807792111828826L;

	static final String TAG = "MqttOnline";
	
	private static final boolean debug = false;
	
	/**
	 * Starts true, so isOnline reports false until setNotConnected(false) is called.
	 */
	private boolean notConnected = true;
	
	/**
	 * Holds numbers only in the form produced by format(); every lookup must normalize the same
	 * way.
	 */
	private HashSet<String> devices = new HashSet<String>();
	
	private HashMap<String, Long> last_seen = new HashMap<String, Long>();

	/**
	 * Gets the flag to indicate whether the Mqtt Server Network is up and reachable, <br/>
	 * making the last know data in this instance of @MqttOnline. <br/>
	 * @return true, if the server is NOT up, and false, if the server IS up
	 */
	public boolean isNotConnected() {
		return notConnected;
	}

	/**
	 * SETS the flag to indicate whether the Server network is up or has NOT updated the current <br/>
	 * internal data status: device and LastSeen Hashmap. <br/>
	 * @param notConnected true, if the server is NOT reachable.
	 */
	protected void setNotConnected(boolean notConnected) {
		this.notConnected = notConnected;
	}
	
	public HashSet<String> getOnlineDeviceIdentifiers() {
		return devices;
	}
	
	/**
	 * Returns the keypairs of last seen, where each HashMap data pair has the
	 * phone number of the contact as key, and the value is the last seen value in milliseconds.
	 * @return the last seen hash map.
	 */
	public HashMap<String, Long> getLastSeenOfflines() {
		return last_seen;
	}

	/**
	 * Puts this contact into the online, offline maps.
	 * If we put a true, the registry in the MAP last_seen will be removed, and the contact will be only online.
	 * If we put a false for online, the contact is removed from the online ones and its
	 * last seen value is stored (or removed, if it's <= 0). The data is saved, when anything changed.
	 * @param msisdn
	 * @param online
	 * @param last_seen_time
	 * @return true, if anything changed
	 */
	public synchronized boolean put(final Context context, String msisdn, boolean online, long last_seen_time) {
		boolean modified = false;
		//Try format the number to our corresponding phone number
		String trimmed_num = format(msisdn);		
		if (online) {
			//Modified has to be true, if the contact wasnt online before...
			modified = updateOnline(trimmed_num);
		} else {
			modified = updateOffline(trimmed_num, last_seen_time);
		}
		
		if (modified) {
			// Every change rewrites the whole file while this object's lock is held.
			MqttManager.saveOnlines(context, this);
		}
		
		return modified;
	}

	/**
	 * Returns true, if the provided '@msisdn' is online (synchronizes on 'devices' member variable)
	 * to obtain the status.<br/>
	 * @param msisdn 'The callerID format of a phone number'
	 * @return whether this phone number is online or not.
	 */
	public boolean isOnline(String msisdn) {
		boolean result;
		// While not connected, the stored set is ignored and false is returned.
		if (notConnected) {
			result = false;
		} else {
			String trimmed_num = format(msisdn);
			synchronized (devices) {
				result = devices.contains(format(msisdn));
			}
		}
		return result;
	}

	/**
	 * @return true, if every number is online, or the list is null or empty while connected
	 */
	public boolean isOnline(List<String> numbers) {
		boolean result = false;
		if (notConnected) {
			result = false;
		} else if (numbers == null || numbers.isEmpty()) {
			result = true;
		} else {
			result = true;
			synchronized (devices) {
				for (String msisdn : numbers) {
					if (!devices.contains(format(msisdn))) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * This method WILL modify the LastSeen Hashmap, and not just know if a change would occur.
	 * This is done, to avoid multiple HashMap queries in both cases, when putting offline data.
	 * @param trimmed_num The phone MSISDN number in CallerID format.
	 * @param last_seen_time The new last seen time, that will be put. Removes the last seen value if it's <= 0
	 * @return true, if the status(online/OFFLINE) has changed. <br/>
	 * OR if the previous LastSeen value differ from the new LastSeen value, or a LastSeen value was removed.
	 */
	private boolean updateOffline(String trimmed_num, long last_seen_time) {
		boolean modified = false;
		//1. Check if we know that this phone number previously was online
		synchronized (devices) {
			if (devices.contains(trimmed_num)) {
				modified = devices.remove(trimmed_num);
			}
			
			/*
			 * NOW part of the "last seen" data, to this one.
			 */
			if (last_seen_time>0) {
				Long temp = last_seen.put(trimmed_num, last_seen_time);
				//Check if the last_seen time has changed from a previous value
				boolean modified_seen = temp == null || last_seen_time != temp;
				if (modified_seen) modified = true;
			} else {
				//Remove the value from the MAP
				Long temp = last_seen.remove(trimmed_num);
				boolean removed = temp != null;
				if (removed) modified = true;
			}
		}
		return modified;
	}
	/**
	 * 
	 * @param trimmed_num
	 * @return true, if the number was not online before
	 */
	private boolean updateOnline(String trimmed_num) {
		//This flag WILL be set to true only if
		//the online set of devices previously NOT contained the "trimmed_num"
		boolean modified = false;
		synchronized (devices) {
			if (!devices.contains(trimmed_num)) {
				modified = devices.add(trimmed_num);
			}
			/* 
			 * Update our last_seen/offline stating by removing it from the HashMap if it previously was offline.
			 * This is just another way to ensure contacts end up in the right category depending on online
			 * parameter
			 */
			last_seen.remove(trimmed_num);
		}
		return modified;
	}
		
	/**
	 * Clears the online module
	 */
	public void clear() {
		synchronized (devices) {
			devices.clear();
			last_seen.clear();
		}
	}
	
	/**
	 * Tries to format the phone number - if possible 
	 * @param number
	 * @return the formatted phone number
	 */
	private String format(String number) {
		// All set and map keys come from this form, so callers must not compare raw numbers
		// against them.
		return PhoneNumberUtils.toCallerIDMinMatch(number);
	}

	public void putAllOnlineDeviceIdentifiers(HashSet<String> prevDevices) {
		synchronized (devices) {
			devices.addAll(prevDevices);
		}
	}

	public void putAllLastSeenData(HashMap<String, Long> lastSeenOffline) {
		synchronized(last_seen) {
			if (last_seen == null) {
				last_seen = new HashMap<String, Long>();
			}
			last_seen.putAll(lastSeenOffline);
		}
	}
	
	/**
	 * Lists the online devices, one per line.
	 *
	 * @param debugOnly not used
	 * @return the string
	 */
	public String toString(boolean debugOnly) {
		StringBuilder builder = new StringBuilder();
		for (String number : devices) {
			builder.append(number).append("\n");
		}
		return builder.toString().trim();
	}
	/**
	 * @return true, if there is no online devices or no last seen data present
	 */
	public boolean isEmpty() {
		// True when either collection is empty, not only when both are.
		return devices.isEmpty() || last_seen.isEmpty();
	}

	/**
	 * Convenience method
	 * @param context
	 * @param aNumber
	 * @return a String of representing the presence status, with Time Diff if OFFLINE
	 * @see MqttOnline#getStatusText(Context, List)
	 */
	public String getStatusText(Context context, String aNumber) {
		ArrayList<String> intermediary = new ArrayList<String>(1);
		intermediary.add(aNumber);
		return getStatusText(context,intermediary);
	}
	
	/**
	 * For more than one number the group details text is returned. <br/>
	 * Otherwise, for each number: <br/>
	 * a) Is online/offline<br/>
	 * b) seen minute ago / minutes ago<br/>
	 * c) seen hour ago / hours ago<br/>
	 * d) last seen date (H:m, d/MM/yy)<br/>
	 * joined with ", ".
	 * 
	 * @param context the context, in order to retrieve the string values for online status
	 * @param numbers the phone numbers list to get the information about
	 * @return the presence text
	 */
	public String getStatusText(Context context, List<String> numbers) {		
		String presence = "";
		// More than one number always gives the group text, whatever their presence.
		if (numbers.size() > 1) {
			presence = context.getString(R.string.see_group_details);
		}
		else if (MqttService.getOnlineFriends(App.getContext()).isOnline(numbers)){
			presence = context.getString(R.string.contact_is_online);
		} else {
			String trimmed_num;
			
			Time temp_now = new Time();
			temp_now.setToNow();
			
			SimpleDateFormat sdf;
			
			for (String number : numbers) {
				trimmed_num = format(number);
				if (isOnline(number)) {
					presence += context.getString(R.string.contact_is_online) + ", ";
				} else if (last_seen.containsKey(trimmed_num)) {
					Date date = new Date(last_seen.get(trimmed_num));
					long diff = temp_now.toMillis(false) - date.getTime();					
					String string;

					// Whole minutes by truncation. For example, 90 s gives 1 and the "minute ago"
					// text, and 150 min gives 2 hours and the hours text. From 60 to 119 min,
					// hours is 1, giving "hour ago"; beyond 5 hours the date is shown.
					long minutes = diff / (1000 * 60);
					if (minutes <= 1) {
						string = context.getString(R.string.contact_last_seen_minute_ago);
						presence += string + ", ";
					} else if (minutes < 60) {
						string = String.format(context.getString(R.string.contact_last_seen_in_minutes), minutes);
						presence += string + ", ";
					} else {

						long hours = diff / (1000 * 60 * 60);
						if (hours <= 1) {
							string = context.getString(R.string.contact_last_seen_hour_ago);
							presence += string + ", ";
						} else if (hours <= 5) {
							string = String.format(context.getString(R.string.contact_last_seen_in_hours), hours);
							presence += string + ", ";
						} else {
							// "H:m" does not pad the minute, e.g. 9:05 is shown as 9:5.
							sdf = new SimpleDateFormat("H:m, d/MM/yy");
							string = String.format(context.getString(R.string.contact_last_seen_date), sdf.format(date));
							presence += string + ", ";
						}
					}
				} else {
					presence += context.getString(R.string.contact_is_offline) + ", ";
				}
			}
			
			// Removes the trailing ", " left by the last entry.
			if(presence.length() > 1) {
				//Cropping the trailing ", "
				presence = presence.substring(0, presence.length() - 2);
			}
		}
		return presence;
	}
}
