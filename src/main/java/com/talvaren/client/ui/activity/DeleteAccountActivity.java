/*
 * Lets the user delete their account once they have entered the password, are online and have
 * confirmed in a dialog. The confirmed password goes to DeleteAccTask, which shows a progress
 * dialog and calls the server off the main thread. Back on the main thread, it either reports the
 * SOAP fault or starts the unsync service and hands over to HolaUtils.kickUser.
 */
package com.talvaren.client.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.service.UnsyncService;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.dialog.ProgressDialogFragment;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Utils;

public class DeleteAccountActivity extends HolaBaseActivity {

	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deleteaccount);
		mContext = this;
		initActionBar(getSupportActionBar());
		final EditText password = (EditText) findViewById(R.id.deletepassword_et_password);
		Button deleteButton = (Button) findViewById(R.id.deletepassword_btn_delete);
		TextView phoneNumber = (TextView) findViewById(R.id.deleteacc_tv_phonenumber);
		String number = getString(R.string.mobile_number) + ": "
				+ Prefs.getUserAddress(mContext);
		phoneNumber.setText(number);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String pass = password.getText().toString();
				// An empty field stops here with a toast; only a non-empty password with a network
				// connection reaches the confirmation dialog.
				if (TextUtils.isEmpty(pass)) {
					Toast.makeText(mContext, R.string.deleteaccount_no_password, Toast.LENGTH_SHORT).show();
				} else if (Utils.isOnline(mContext)) {
					getFinalDialog(mContext, pass).show();					
				} else {
					HolaUtils.dialogNetworkprompt(mContext).show();
				}

			}
		});
	}

	/**
	 * The OK listener captures the password, so the request starts only on confirmation; the
	 * cancel button just closes the dialog.
	 */
	protected Dialog getFinalDialog(Context context, final String pass) {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
				context)
				.setMessage(R.string.delete_account_comfirmation)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								new DeleteAccTask().execute(pass);
								
							}
						}).setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	private void initActionBar(ActionBar actionbar) {
		actionbar.setTitle(R.string.title_delete_account);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * A new task is created for each confirmation; error is written in doInBackground and read in
	 * onPostExecute, which AsyncTask runs in that order.
	 */
	private class DeleteAccTask extends AsyncTask<String, Void, Void> {
		SoapFaultError error;
		private static final String FM_TAG_DELETING = "talvaren:deleting_dialog";

		public DeleteAccTask() {
		}
		
		@Override
		protected void onPreExecute() {
			// A dialog already added under the same tag is dismissed and replaced, so a second run
			// does not leave two progress dialogs; a dialog that is found but not added is shown
			// again.
			ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
					.findFragmentByTag(FM_TAG_DELETING);
			if (dialog != null && dialog.isAdded()) {
				dialog.dismiss();
				dialog = null;
			}
			if (dialog == null) {
				dialog = ProgressDialogFragment
						.newInstance(getString(R.string.loading));
			}
			dialog.show(getSupportFragmentManager(), FM_TAG_DELETING);

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Only a SoapFaultException is caught here; its error is kept for onPostExecute,
				// since this background thread must not touch the UI.
				Connector.deleteAccount(mContext, params[0]);
			} catch (SoapFaultException e) {
				error = e.getError();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
					.findFragmentByTag(FM_TAG_DELETING);
			if (dialog != null) {
				// dismissAllowingStateLoss avoids an exception if the activity's state was saved
				// while the request was running.
				dialog.dismissAllowingStateLoss();
			}

			// A null error means the deletion call returned normally; the success path then starts
			// UnsyncService with the stored device ID before kickUser runs.
			if (error != null) {
				displayErrors(error);
			} else {

				UnsyncService.startUnsync(mContext, Prefs.getDeviceID(mContext));
				HolaUtils.kickUser(mContext, 4);

			}

		}

	}
}
