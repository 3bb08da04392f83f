/*
 * Holds Google sender IDs in a static in-memory list and bridges them to the sender list persisted
 * by C2DMPreferences. It formats the stored senders as one ", "-joined string and parses such a
 * string back into a list. It compares a new sender list against the stored one, invalidating the
 * GCM registration when they differ, and reports whether any stored sender is non-empty.
 */
package com.wellevik.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.gcm.extras.C2DMPreferences;
import com.wellevik.gcm.init.Check;

import java.util.ArrayList;

public class ConfigGCM {

	private static ArrayList<String> GoogleSenderID;
	
	
	public static ArrayList<String> getGoogleSenderID() {
		return GoogleSenderID;
	}
	
	/**
	 * Appends to the static list, creating it on first use, so repeated calls accumulate IDs.
	 */
	public static void setGoogleSenderID(String senderID) {
		if(GoogleSenderID == null) GoogleSenderID = new ArrayList<String>();
		
		Check.googleSenderId(senderID);
		GoogleSenderID.add(senderID);
	}
	
	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to that list show
	 * up here.
	 */
	public static void setGoogleSenderID(ArrayList<String> senderIDs) {
		Check.googleSenderIds(senderIDs);
		GoogleSenderID = senderIDs;
	}
	
	public static String getGoogleSenderIDs(Context context) {
		String senderString = null;
		String[] senders = C2DMPreferences.getGCMSenders(context);
		if(senders != null && senders.length > 0) {
			String separator = ", ";
			senderString = "";
			for (String sender : senders) {
				senderString += sender + separator;
			}
			// Drops the trailing separator: ["a","b"] builds "a, b, " and becomes "a, b". Returns
			// null when no senders are stored.
			senderString = senderString.substring(0, senderString.length() - separator.length());
		}
		return senderString; 
	}
	
	public static ArrayList<String> convertStringToArray(String sendersString) {
		ArrayList<String> senders = null;
		if(!TextUtils.isEmpty(sendersString)) {
			senders = new ArrayList<String>();
			// Splits only on the exact ", " that getGoogleSenderIDs writes; null or "" gives null
			// rather than an empty list.
			String[] temp = sendersString.split(", ");
			for (String sender : temp) {
				senders.add(sender);
			}
		}
		return senders;
	}
	
	public static void checkUpdateSenderId(Context context, ArrayList<String> newSenderIds) {
		String[] oldSenders = C2DMPreferences.getGCMSenders(context);
		int oldS = oldSenders == null ? -1 : oldSenders.length;
		int newS = newSenderIds == null ? -1 : newSenderIds.size();
		
		// If old senderIds equal new senderIds OR old senderIds are contained to new senderId's and their number equal!
		if(oldS == newS && newS == -1 || oldS == newS) {
			boolean changes = false;
			for (int i = 0; i < newS; i++) {
				if(!newSenderIds.contains(oldSenders[i])) {
					changes = true;
					break;
				}
			}
			if(changes) {
				GCMRegistrar.invalidateRegistrationDueToChanges(context);
			}
		} else {
			GCMRegistrar.invalidateRegistrationDueToChanges(context);
		}
		C2DMPreferences.setSenders(context, newSenderIds);
	}
	
	/**
	 * True as soon as one stored sender is non-empty, so [ "", "x" ] passes and [ "" ] does not.
	 */
	protected static boolean hasValidSenders(Context context) {
		boolean condition = false;
		String[] senders = C2DMPreferences.getGCMSenders(context);
		if(senders != null && senders.length > 0) {
			for (String sender : senders) {
				if(!TextUtils.isEmpty(sender)) {
					condition = true;
					break;
				}
			}
		}
		return condition;
	}
}
