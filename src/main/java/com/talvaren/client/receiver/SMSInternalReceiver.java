/*
 * Handles the sent and delivered callbacks for SMS sent through the SIM. It updates the stored
 * message row and starts a sync. onReceive dispatches on ACTION_NATIVE_SENT or
 * ACTION_NATIVE_DELIVERED and ignores every other action. Both handlers read the message URI from
 * the "com.talvaren.client.message_uri" extra and write a status into that content provider row.
 * They then mark the synced-message record with the same device_sms_id as dirty through
 * HolaDBHelper and call SyncoService.startSync. The sent path also reads the broadcast result code
 * to pick the folder and status. Either path may show a toast when the toast preference is on.
 */
package com.talvaren.client.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;

@Deprecated
public class SMSInternalReceiver extends BroadcastReceiver {

	public static final boolean LOCALDEBUG = false;
	public static final String ACTION_NATIVE_SENT = "com.talvaren.client.ACTION_NATIVE_SENT";
	public static final String ACTION_NATIVE_DELIVERED = "com.talvaren.client.ACTION_NATIVE_DELIVERED";
	private static final String LOGTAG = "SMSInternalReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_NATIVE_SENT.equals(action)) {
			handleSentSMS(context, intent);
		}  else if (ACTION_NATIVE_DELIVERED.equals(action)) {
			handleDeliveredSMS(context, intent);
		}
	}

	/**
	 * Parses the delivery report PDUs from the extras. Only PDUs that are status reports change
	 * anything; each one triggers its own row update and sync.
	 */
	private void handleDeliveredSMS(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String sms_uri = extras.getString("com.talvaren.client.message_uri");
			
			// A report can carry either a "pdus" array or a single "pdu". The single form is
			// wrapped into a one-element array so the loop below handles both.
			Object[] pdus = (Object[]) extras.get("pdus");
			Object pdu = extras.get("pdu");
			
			if(pdus == null && pdu != null) {
				pdus = new Object [] { pdu };
			}
			
			String message = "";
			String originatingAddress = "";
			String displayOriginatingAddress = null;
			if(pdus != null) {
				for (int i = 0; i < pdus.length; i++) {
					SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
					if(smsMessage != null) {
						// Body text is concatenated across all parsed PDUs, while the address
						// fields keep only the latest parsed PDU's values.
						message += smsMessage.getDisplayMessageBody();
						displayOriginatingAddress = smsMessage.getDisplayOriginatingAddress();
						originatingAddress = smsMessage.getOriginatingAddress();
					}
					else
						Log.e(LOGTAG, "message = NULL");
					
					if(displayOriginatingAddress == null)
						displayOriginatingAddress = "NULL";
					
					if(message == null)
						message = "NULL";
					
					if(originatingAddress == null)
						originatingAddress = "NULL";
					
					// A PDU that failed to parse (null) or that is not a status report is skipped
					// here.
					if(smsMessage != null && smsMessage.isStatusReportMessage()) {
						int status = smsMessage.getStatus();
												
						int rID = -1;
	
						// Only complete and failed statuses choose a toast. Any other status
						// leaves rID at -1, so no toast is shown, but the status is still written
						// to the row.
						if(status == TelephonyWrapper.Sms.STATUS_COMPLETE) {
							rID = R.string.sms_delivered;
						} else if(status == TelephonyWrapper.Sms.STATUS_FAILED) {
							rID = R.string.sms_not_delivered;
						}
						
						if(rID > -1 && Prefs.getToastPreference(context))
							Toast.makeText(context, rID, Toast.LENGTH_SHORT).show();
						
						// Capacity 2 covers the status plus the optional date-sent column.
						ContentValues values = new ContentValues(2);
		
						values.put(TelephonyWrapper.Sms.STATUS, status);
	
						// The date-sent column is written only where the platform supports it,
						// using the timestamp from the report PDU.
						if(TelephonyWrapper.Compatibility.supportsDateSent()) {
							values.put(TelephonyWrapper.Sms.DATE_SENT, smsMessage.getTimestampMillis());
						}
						
						// Without a message URI the row and dirty flag are left alone, but the
						// sync below still starts.
						if(sms_uri != null) {
							Uri uri = Uri.parse(sms_uri);
							context.getContentResolver().update(uri, values, null, null);
							// Marks the synced record keyed by device_sms_id equal to this row's
							// id as dirty (value 1).
							HolaDBHelper.getHelper(context).updateSyncedMessagesDirtyValues(
									"device_sms_id", ContentUris.parseId(uri), 1);
						}
						
						SyncoService.startSync(context, 1, false, "Message status changed");
					}
				}
			}
		}
	}
	
	/**
	 * Maps the result code left by the send to a toast string, a target folder and a status, then
	 * applies them to the message row.
	 */
	private void handleSentSMS(Context context, Intent intent) {
		int rID = -1;
		// The defaults assume failure. Any result code not listed below therefore moves the
		// message to the failed folder with failed status and shows no toast.
		int resultFolder = TelephonyWrapper.Sms.MESSAGE_TYPE_FAILED;
		int resultStatus = TelephonyWrapper.Sms.STATUS_FAILED;
		
		switch (getResultCode()) {
			// Success moves the message to the sent folder with STATUS_NONE. The delivery report,
			// if any arrives, later sets the final status.
			case Activity.RESULT_OK:
				rID = R.string.sms_sent;
				resultFolder = TelephonyWrapper.Sms.MESSAGE_TYPE_SENT;
				resultStatus = TelephonyWrapper.Sms.STATUS_NONE;
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				rID = R.string.sms_generic_failure;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				rID = R.string.sms_radio_off;
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				rID = R.string.sms_null_pdu;
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				rID = R.string.sms_no_service;
				break;
		}
			
		// rID stays -1 unless a case matched, and string resource ids are positive, so the > 0
		// check means "a message was chosen".
		if(Prefs.getToastPreference(context) && rID>0) {
			Toast.makeText(context, rID, Toast.LENGTH_SHORT).show();
		}

		Bundle extras = intent.getExtras();
		if (extras != null) {
			String sms_uri = extras.getString("com.talvaren.client.message_uri");
			if(sms_uri != null) {
				// Order on the row: status update first, then the dirty flag, then the folder
				// move, then the sync request.
				Uri uri = Uri.parse(sms_uri);
				ContentValues values = new ContentValues(1);
				values.put(TelephonyWrapper.Sms.STATUS, resultStatus);
				context.getContentResolver().update(uri, values, null, null);

				// Message must be dirty so that it's synced
				HolaDBHelper.getHelper(context).updateSyncedMessagesDirtyValues(
						"device_sms_id", ContentUris.parseId(uri), 1);

				// Moves the row to the sent or failed folder chosen from the result code.
				TelephonyWrapper.Sms.moveMessageToFolder(context, uri, resultFolder);

				SyncoService.startSync(context, 1, false, "Message send via SIM");
			}
		}
	}
}
