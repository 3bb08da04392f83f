/*
 * Validates GCM sender IDs before use, throwing NullPointerException for null and
 * IllegalArgumentException for an empty string.
 */
package com.wellevik.gcm.init;

import java.util.ArrayList;

public class Check {

	public static void googleSenderId(String googleSenderID) {
		if (googleSenderID == null) {
			throw new NullPointerException("GCM sender ID cannot be NULL, visit http://developer.android.com/google/gcm/gs.html");
		}
		else if (googleSenderID.length() < 1) {
			throw new IllegalArgumentException("GCM sender ID cannot be EMPTY, visit http://developer.android.com/google/gcm/gs.html");
		}
	}

	/**
	 * A null list throws and an empty list passes; otherwise elements are checked in order and the
	 * first null or empty one throws, e.g. ["a", ""] fails on index 1.
	 */
	public static void googleSenderIds(ArrayList<String> googleSenderID) {
		if (googleSenderID == null) {
			throw new NullPointerException("GCM sender ID cannot be NULL, visit http://developer.android.com/google/gcm/gs.html");
		}

        int count = googleSenderID.size();
        for (int i=0; i<count; i++) {
            String id =  googleSenderID.get(i);
            googleSenderId(id);
        }
	}
}
