/*
 * Maps SMS message type codes to the matching folder content URI and compares phone numbers with a
 * plain-text fallback.
 */
package com.talvaren.client.util;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.talvaren.client.telephony.TelephonyWrapper;

public class WebMessageUtils {
	
	/*
	 * Used for debugging only
	 */
	private static final String TAG	= "WebMessageUtils";

	
	public static Uri getMessageUri(int messageType) {
		// Codes 1 to 4 map to inbox, sent, draft and outbox; any other value is logged and yields
		// null, so callers must check the result before querying.
		Uri messageUri;
		switch (messageType) {
		// Inbox
		case 1:
		{
			messageUri = TelephonyWrapper.Sms.Inbox.CONTENT_URI;
			break;
		}
		// Sent
		case 2:
		{
			messageUri = TelephonyWrapper.Sms.Sent.CONTENT_URI;
			break;
		}
		// Outbox
		case 4:
		{
			messageUri = TelephonyWrapper.Sms.Outbox.CONTENT_URI;
			break;
		}
		// Draft
		case 3:
		{
			messageUri = TelephonyWrapper.Sms.Draft.CONTENT_URI;
			break;
		}
		default:
		{
			Log.e(TAG, "Unknown message type: " + messageType);
			messageUri = null;
			break;
		}
		}
		return messageUri;
	}
	
	/*
	 * HELPING METHODS
	 */
	
	/**
	 * @return whether these 2 phone numbers to be treated same or not.
	 */
	private static boolean compareMSISDNs(String addressA, 
			String addressB) {
		// Numbers that PhoneNumberUtils.compare treats as the same are equal; otherwise
		// null-tolerant exact text equality through Utils.compare decides, so two nulls still
		// count as equal.
		return !PhoneNumberUtils.compare(addressA, addressB) ? 
				Utils.compare(addressA, addressB) : true;
	}
}
