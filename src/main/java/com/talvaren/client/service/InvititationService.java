/*
 * Sends invitations to a list of phone numbers on a worker thread and shows the result as a toast.
 * The static invite and inviteContacts helpers pack the numbers into an intent, and onHandleIntent
 * validates them and calls the server. On success it may broadcast a tutorial start and always
 * starts a sync.
 */
package com.talvaren.client.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.talvaren.client.App;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class InvititationService extends IntentService {

	private static final String TAG = InvititationService.class.getSimpleName();
	private static final boolean DEBUG = false;    

	/**
	 * The Handler is created when the service is constructed on the main thread, so posted toasts
	 * run on the main looper rather than on the IntentService worker thread.
	 */
	private Handler mHandler = new Handler();

	private static final String EXTRA_NUMBERS = "com.talvaren.client.extra_numbers";
	
	public InvititationService() {
		super(TAG);
	}
	
	
	@Override
	protected void onHandleIntent (Intent intent) {

		ArrayList<String> data = intent.getStringArrayListExtra(EXTRA_NUMBERS);

		if (data == null || data.isEmpty())
			return;

		//Nothing is sent if any number is empty
		for (String number : data) {
			if (TextUtils.isEmpty(number))
				return;
		}

		boolean sent;

		try {
			sent = Connector.invite(this, data);
		} catch (SoapFaultException e) {
			sent = false;
			Logger.log(e);
		}
		
		final int messageRes;
		if (!sent)
			messageRes = R.string.invitation_failed;
		else
			messageRes = R.string.invitation_sent;
				
		if (sent) {
			//Only trigger tutorial if we managed to sent invitation
			int count = Guide.getInviteTutorialDismissCount(this);
			// A dismiss count of 2 still broadcasts the tutorial start, while 3 or more only logs.
			if (count < 3) {
				Intent broadcastIntent = new Intent("com.talvaren.client.start_green_contacts_tutorial");
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
			} else {
				Logger.i(TAG, "Won't start tutorial. Too many times");
			}

			SyncoService.startSync(this, 1, false, "Starting sync - invite sent");
		} 
		
	
		
		// The toast resource is chosen before posting, and the toast shows for both success and
		// failure.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(App.getContext(), messageRes, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void invite(Context context, String number) {
		ArrayList<String> data = new ArrayList<String>(1);
		data.add(number);
		invite(context, data);
	}
	
	/**
	 * Numbers are taken in list order. Any contact with an empty number causes the service to
	 * discard the whole request.
	 */
	public static void inviteContacts(Context a_Context, List<PhoneContact> a_Contacts){
		ArrayList<String> data = new ArrayList<String>(a_Contacts.size());
        for(PhoneContact contact : a_Contacts)
        {
        	data.add(contact.getPhoneNumber());
        }
        InvititationService.invite(a_Context, data);
	}
	
	public static void invite(Context context, final ArrayList<String> data) {
		Intent intent = new Intent(context, InvititationService.class);
		intent.putStringArrayListExtra(EXTRA_NUMBERS, data);
		context.startService(intent);

	}

}
