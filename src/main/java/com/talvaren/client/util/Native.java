/*
 * Puts an outgoing SMS into the outbox through TelephonyWrapper and sends it with SmsManager. Long
 * texts are split into parts, and each part gets one sent and one delivered PendingIntent. Those
 * broadcasts carry a reference number, the part index, the address, the body and, when present,
 * the outbox row URI, so whatever receives them can match each part to its message. An address
 * that is still not a well-formed SMS address after separators are stripped, or an empty body,
 * moves the new row to the failed folder instead of sending. Also holds debug helpers that log
 * every field of an SmsMessage and print bytes as hex.
 */
package com.talvaren.client.util;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.telephony.TelephonyWrapper;

import java.util.ArrayList;

public class Native {
	private static final String LOGTAG = "Native";
	private static final boolean DEBUG = false; // turn logging out
	public static final boolean BLOCK_SIM_SENDING = false;
	
	/* intent extras keys */
	public static final String EXTRAS_KEY_MESSAGEID    = "com.talvaren.client.message_id";
	public static final String EXTRAS_KEY_PART_NUMBER = "com.talvaren.client.message_part_number";
	/**
	 * Added only when an outbox URI is passed in. Its value is null when that URI's id is not
	 * positive.
	 */
	public static final String EXTRAS_sms_uri       = "com.talvaren.client.message_uri";
	public static final String EXTRAS_sms_body       = "com.talvaren.client.sms_body";
	public static final String EXTRAS_sms_address   = "com.talvaren.client.sms_address";

	public static void saveAndSendMultiSMS(Context context, String address, String body) {
		// Passes a threadID of -1 on to TelephonyWrapper's addMessage.
		saveAndSendMultiSMS(context, address, body, -1);
	}
	
	/* Saves the message to the outbox and sends it, or marks it as failed
	if the address or the body is invalid. */
	public static void saveAndSendMultiSMS(Context context, String address, String body, long threadID) {
		
		// String.valueOf turns a null address into the text "null", so the checks below never get
		// null.
		String   destAddr = String.valueOf(address);
		// Taken before the row is written and stored as that row's date.
		long date = System.currentTimeMillis();
		
		if (!PhoneNumberUtils.isWellFormedSmsAddress(destAddr)) {
			// Removes separators such as dashes and spaces, so "555-0100" becomes "5550100". This
			// copy is used only by the validity check below.
			destAddr = PhoneNumberUtils.stripSeparators(destAddr);
		}

		// The row is written before validation, so a message that can't be sent still shows up and
		// can be moved to the failed folder. It stores the address as given, with no subject.
		Uri smsUri = TelephonyWrapper.Sms.Outbox.addMessage(context.getContentResolver(), address, body,
				null, date, threadID);
		
		// Checked again after stripping. TextUtils.isEmpty also treats a null body as empty.
		if(!PhoneNumberUtils.isWellFormedSmsAddress(destAddr) || TextUtils.isEmpty(body))
		{
			TelephonyWrapper.Sms.moveMessageToFolder(context, smsUri, TelephonyWrapper.Sms.MESSAGE_TYPE_FAILED);
			return;
		}
		
		// Sends with the address as given, not the stripped copy.
		sendSMS(context, smsUri, address, body);
	}
	
	public static void sendSMS(Context context, Uri smsUri, String address, String body){
		SmsManager smsMgr = SmsManager.getDefault();
		// divideMessage splits the body into pieces that each fit one SMS; msgCount is how many
		// there are.
		ArrayList<String> msgParts = smsMgr.divideMessage(body);
		int msgCount = msgParts.size();
		// The same number is used for every part and for both intent kinds, so a receiver can
		// group them. The same address and body always give the same number.
		int refNumber = (address + body).hashCode();
		
		ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>(msgCount);

		String smsUriStr = null;
		// Only a positive row id keeps the URI. Otherwise smsUriStr stays null and joins the hash
		// below as the text "null".
		if (smsUri != null && ContentUris.parseId(smsUri) > 0) {
			smsUriStr = smsUri.toString();
		}
		// Request codes also depend on the stored row, so identical texts sent to the same address
		// get their own PendingIntents and extras.
		int requestBase = (smsUriStr + address + body).hashCode();
		// Part i uses request code requestBase+i, so with requestBase 1000 and three parts the
		// codes are 1000, 1001 and 1002. A sum past Integer.MAX_VALUE wraps around.
		for(int i = 0; i < msgCount; i++){
			Intent sendIntent = new Intent("com.talvaren.client.ACTION_NATIVE_SENT");
			sendIntent.putExtra(EXTRAS_KEY_MESSAGEID, refNumber);
			sendIntent.putExtra(EXTRAS_KEY_PART_NUMBER, i);
			sendIntent.putExtra(EXTRAS_sms_address, address);
			sendIntent.putExtra(EXTRAS_sms_body, body);
			// Keyed on smsUri, not smsUriStr, so a URI with a non-positive id still adds this
			// extra, with a null value.
			if (smsUri != null) {
				sendIntent.putExtra(EXTRAS_sms_uri, smsUriStr);
			}
			// Sent and delivered intents share the request code requestBase+i, but their actions
			// differ, so they resolve to distinct PendingIntents.
			PendingIntent sentPI = PendingIntent.getBroadcast(context, requestBase+i, sendIntent, PendingIntent.FLAG_ONE_SHOT);
			sentPIs.add(sentPI);
		}
		
		// Mirrors the sent list part for part, differing only in the action.
		ArrayList<PendingIntent> deliveredPI = new ArrayList<PendingIntent>(msgCount);
		for(int i = 0; i < msgCount; i++){
			Intent sendIntent = new Intent("com.talvaren.client.ACTION_NATIVE_DELIVERED");
			sendIntent.putExtra(EXTRAS_KEY_MESSAGEID, refNumber);
			sendIntent.putExtra(EXTRAS_KEY_PART_NUMBER, i);
			sendIntent.putExtra(EXTRAS_sms_address, address);
			sendIntent.putExtra(EXTRAS_sms_body, body);
			if (smsUri != null) {
				sendIntent.putExtra(EXTRAS_sms_uri, smsUriStr);
			}
			PendingIntent sentPI = PendingIntent.getBroadcast(context, requestBase+i, sendIntent, PendingIntent.FLAG_ONE_SHOT);
			deliveredPI.add(sentPI);
		}

		// More than one part goes through the multipart call with both lists. A single part is
		// sent alone with the first entry of each list.
		if (msgCount > 1) {
			smsMgr.sendMultipartTextMessage(address , null, msgParts, sentPIs, deliveredPI);
		} else {
			smsMgr.sendTextMessage(address, null, msgParts.get(0), sentPIs.get(0), deliveredPI.get(0));
		}
	}
	
	/**
    * DEBUG UTILITY	
    * */
	public static void	printSmsMessageLog(SmsMessage message) {
		// Logs at error level whether or not DEBUG is set. A null message gets a marker line
		// between blank lines.
		if(message == null)
		{
			Log.e(LOGTAG, "    ");
			Log.e(LOGTAG, "    ");
			Log.e(LOGTAG, "    message = NULL");
			Log.e(LOGTAG, "    ");
			Log.e(LOGTAG, "    ");
		}
		else
		{
			Log.e(LOGTAG, "    ");
			Log.e(LOGTAG, "    ");
			Log.e(LOGTAG, " getDisplayMessageBody():[" + message.getDisplayMessageBody() + "]");
			Log.e(LOGTAG, " getDisplayOriginatingAddress():[" + message.getDisplayOriginatingAddress() + "]");
			Log.e(LOGTAG, " getEmailBody():[" + message.getEmailBody() + "]");
			Log.e(LOGTAG, " getEmailFrom():[" + message.getEmailFrom() + "]");
			
			Log.e(LOGTAG, " getIndexOnIcc():[" + message.getIndexOnIcc() + "]");
			Log.e(LOGTAG, " getIndexOnSim():[" + message.getIndexOnSim() + "]");
			
			Log.e(LOGTAG, " getMessageBody():[" + message.getMessageBody() + "]");
			Log.e(LOGTAG, " getOriginatingAddress():[" + message.getOriginatingAddress() + "]");
			Log.e(LOGTAG, " getProtocolIdentifier():[" + message.getProtocolIdentifier() + "]");
			Log.e(LOGTAG, " getPseudoSubject():[" + message.getPseudoSubject() + "]");
			Log.e(LOGTAG, " getServiceCenterAddress():[" + message.getServiceCenterAddress() + "]");
			Log.e(LOGTAG, " getStatus():[" + message.getStatus() + "]");
			Log.e(LOGTAG, " getStatusOnIcc():[" + message.getStatusOnIcc() + "]");
			Log.e(LOGTAG, " getStatusOnSim():[" + message.getStatusOnSim() + "]");
			Log.e(LOGTAG, " getTimestampMillis():[" + message.getTimestampMillis() + "]");
			
			// Each of these getters is wrapped so a throwing call logs its exception message in
			// place of a value, and the rest of the dump still prints.
			try{
				Log.e(LOGTAG, " getMessageClass():[" + message.getMessageClass() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " getMessageClass():[" + e.getMessage() + "]"); }
			
			// PDU and user data are printed as hex, two digits per byte.
			Log.e(LOGTAG, " getPdu():[" + Native.byteArrayToHexString(message.getPdu()) + "]");
			Log.e(LOGTAG, " getUserData():[" + Native.byteArrayToHexString(message.getUserData()) + "]");
			
			try{
				Log.e(LOGTAG, " isCphsMwiMessage():[" + message.isCphsMwiMessage() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " isCphsMwiMessage():[" + e.getMessage() + "]"); }
			
			try{
				Log.e(LOGTAG, " isEmail():[" + message.isEmail() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " isEmail():[" + e.getMessage() + "]"); }
			
			try{
				Log.e(LOGTAG, " isMWIClearMessage():[" + message.isMWIClearMessage() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " isMWIClearMessage():[" + e.getMessage() + "]"); }
			
			try{
				Log.e(LOGTAG, " isMwiDontStore():[" + message.isMwiDontStore() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " isMwiDontStore():[" + e.getMessage() + "]"); }
			
			try{
				Log.e(LOGTAG, " isMWISetMessage():[" + message.isMWISetMessage() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " isMWISetMessage():[" + e.getMessage() + "]"); }
			
			try{
				Log.e(LOGTAG, " isReplace():[" + message.isReplace() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " isReplace():[" + e.getMessage() + "]"); }
			
			try{
				Log.e(LOGTAG, " isReplyPathPresent():[" + message.isReplyPathPresent() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " isReplyPathPresent():[" + e.getMessage() + "]"); }
			
			try{
				Log.e(LOGTAG, " isStatusReportMessage():[" + message.isStatusReportMessage() + "]");
			}catch (Exception e) { Log.e(LOGTAG, " isStatusReportMessage():[" + e.getMessage() + "]"); }
							
			Log.e(LOGTAG, "    ");
			Log.e(LOGTAG, "    ");
		}
	}

	public static String byteArrayToHexString(byte[] bytes) {

		// Null input gives null, and an empty array gives an empty string.
		if(bytes == null)
			return null;

		StringBuffer holder = new StringBuffer();

		for (byte b : bytes)
			appendHexPair(b, holder);

		return holder.toString();
	}

	private static void appendHexPair(byte b, StringBuffer holder)
	{
		// Masking turns the signed byte into 0–255, so -1 becomes 255 and prints "ff".
		int value = b & 0xFF;

		// Values below 16 get a leading zero, so 10 prints "0a", not "a", and every byte takes
		// exactly two lowercase digits.
		if (value < 0x10)
			holder.append("0");

		holder.append(Integer.toHexString(value));
	}
}
