/*
 * Activates an account or resets a password from a pin and a new password. onStart loads the split
 * address, the requested action and any saved pin from Prefs. The OK button checks the input and
 * then starts either ActivateAccountTask or ChangePasswordTask. Both tasks share one progress
 * dialog under a fixed tag and call Connector in the background, first the action and then a
 * login. On success they clear stored state and launch MainActivity as a new task. RequestNewPin
 * asks the server for another pin and is throttled by the last request timestamp. The instance is
 * retained, so running tasks and fields survive configuration changes.
 */
package com.talvaren.client.ui.fragment.boot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvaren.client.App;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.dialog.ProgressDialogFragment;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.util.HolaUIUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Utils;

/**
 * Screen to enter the received pin and a new password. It either activates the account or, when
 * the stored requested action is RegistrationFlow.ACTION_FORGOTPASSWORD, resets the password.
 */
public class ActivatePinFragment extends HolaFragment {

	/**
	 * Fragment-manager tag of the shared progress dialog; onStart uses it to find the dialog again
	 * after recreation.
	 */
	private static final String FM_TAG_ACTIVATION = "talvaren:activating";
	public static final String TAG = ActivatePinFragment.class.getSimpleName();
	private EditText pin;
	private TextView requestPin; 
	private EditText password;
	private EditText password_comfirm;
	private TextView password_length_hint;
	private ProgressDialogFragment checkingAccountDialog;
	private Button ok_btn;
	private ActivateAccountTask activateTask;
	private ChangePasswordTask changePassTask;
	private boolean isForgotPassword=false;
	
	private TextView txtAddress;
	/**
	 * Address split into two parts, joined for display and passed whole to every Connector call;
	 * null until onStart or refreshCredentials fills it.
	 */
	private String[] msisdn=null;

	public ActivatePinFragment() {
		// Retaining the instance keeps the task fields and msisdn across configuration changes
		// instead of rebuilding them.
		setRetainInstance(true);
	}

	public static Fragment newInstance() {
		ActivatePinFragment f = new ActivatePinFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View view = inflater.inflate(R.layout.fragment_pin_activation, container, false);
		// Track the view
		HolaTrack.trackView(getSherlockActivity().getApplicationContext(), "Activate Pin");

		txtAddress = (TextView) view.findViewById(R.id.pinactivate_address);

		// Configure the pin field
		pin = (EditText)view.findViewById(R.id.activation_pin);
		requestPin = (TextView)view.findViewById(R.id.activation_tv_request_pin);
		requestPin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String showingAddress = msisdn[0]+msisdn[1];

				Long lastPinRequest = Prefs.getLastPinRequestTimestamp(getActivity(), msisdn[0], msisdn[1]);

				// Requests are throttled to one per 2 * 60000 ms, or two minutes. Example: a
				// request 90 s ago gives 90000 ≤ 120000, so only the "on its way" dialog appears.
				// A null timestamp means no request is recorded, and the user can ask for a new
				// pin.
				if(lastPinRequest != null && (System.currentTimeMillis() - lastPinRequest) <= (2 * 60000)) {

					AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.request_pin_on_its_way)
					.setPositiveButton(R.string.ok, null)
					.create();

					dialog.show();

				} else {

					String message = String.format(getString(R.string.request_pin_message), showingAddress);

					AlertDialog dialog = 
							new AlertDialog.Builder(getActivity())
					.setTitle(R.string.request_pin_title)
					.setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Start an asyncTask to request a new pin
							if(Utils.isOnline(getActivity())) {
								// The flag is passed as the task parameter so it chooses between a
								// password reset and a new registration.
								new RequestNewPin().execute(isForgotPassword);
							} else {
								HolaUtils.dialogNetworkprompt(getActivity()).show();
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
					dialog.show();
				}
			}
		});

		pin.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The button follows the pin field: it is enabled only while the pin has text.
				ok_btn.setEnabled(!TextUtils.isEmpty(s));
			}
		});

		// Configure the password fields
		password = (EditText)view.findViewById(R.id.password);
		password_comfirm = (EditText)view.findViewById(R.id.password_comfirm);
		password_length_hint = (TextView)view.findViewById(R.id.activation_tv_password_length);

		// Configure the button
		ok_btn = (Button)view.findViewById(R.id.ok_button);
		ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String pass = password.getText().toString();
				String comfirm = password_comfirm.getText().toString();
				String pinText = pin.getText().toString();

				// Checks run in order: empty pin, then password mismatch, then length below 6, and
				// only the first failure gets feedback. Example: pin "1234" with "abc"/"abc"
				// passes the match check and turns the length hint red.
				if(TextUtils.isEmpty(pinText)){

					Toast.makeText(getSherlockActivity(), com.talvaren.client.R.string.pin_activation_empty, Toast.LENGTH_LONG).show();
					password_length_hint.setTextColor(getResources().getColor(R.color.pure_black));

				} else if(!pass.equals(comfirm)){

					Toast.makeText(getSherlockActivity(), com.talvaren.client.R.string.passwords_dont_match, Toast.LENGTH_LONG).show();

				} else if(pass.length() < 6){

					password_length_hint.setTextColor(Color.RED);

				} else {
					// The hint goes back to black once the password is long enough, undoing an
					// earlier red state.
					password_length_hint.setTextColor(getResources().getColor(R.color.pure_black));

					// The stored requested action picks the task: a password reset or an account
					// activation.
					if(isForgotPassword) {

						changePassTask = new ChangePasswordTask(msisdn, pinText, pass);
						changePassTask.execute();

					} else {

						activateTask = new ActivateAccountTask(msisdn, pinText, pass);
						activateTask.execute();

					}
				}
			}
		});

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ok_btn.setEnabled(!TextUtils.isEmpty(pin.getText()));
	}

	@Override
	public void onStart() {
		super.onStart();

		// After recreation the progress dialog is looked up by its tag. It is shown again only
		// when it is not added and the password task exists and is running.
		checkingAccountDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(FM_TAG_ACTIVATION);
		if(checkingAccountDialog != null && !checkingAccountDialog.isAdded() && changePassTask != null && changePassTask.getStatus() == AsyncTask.Status.RUNNING) {
			checkingAccountDialog.show(getFragmentManager(), FM_TAG_ACTIVATION);
		}

		// Reloaded on every start because the stored request details can change while the fragment
		// is stopped.
		msisdn = Prefs.getRequestAddressSplitted(getSherlockActivity());
		HolaUIUtils.setMobileHeader(getActivity(), txtAddress, msisdn);

		isForgotPassword = Prefs.getRequestedAction(getSherlockActivity()) == RegistrationFlow.ACTION_FORGOTPASSWORD;

		String gotPin = Prefs.getRequestedPin(getSherlockActivity());
		// A pin already stored in Prefs is filled in, and focus moves to the password field.
		if(!TextUtils.isEmpty(gotPin)) {
			pin.setText(gotPin);
			password.requestFocus();
		}
		
		ok_btn.setEnabled(TextUtils.isEmpty(pin.getText()));
	}

	/**
	 * Lets callers reload the address, pin and action from Prefs while the fragment is showing,
	 * without touching the header or the dialog.
	 */
	public void refreshCredentials(){

		msisdn = Prefs.getRequestAddressSplitted(getActivity());
		pin.setText(Prefs.getRequestedPin(getActivity()));

		isForgotPassword = Prefs.getRequestedAction(getActivity()) == RegistrationFlow.ACTION_FORGOTPASSWORD;

	}

	private class ActivateAccountTask extends AsyncTask<Void, Void, Boolean> {

		private String[] msisdn;
		private String pin;
		private String pass;
		private SoapFaultError error;

		public ActivateAccountTask(String[] msisdn, String pin, String pass) {
			this.msisdn = msisdn;
			this.pin = pin;
			this.pass = pass;
		}

		@Override
		protected void onPreExecute() {
			// Reuses the dialog found in onStart or made by an earlier task, so only one dialog
			// exists under the tag.
			if(checkingAccountDialog == null) {
				checkingAccountDialog = ProgressDialogFragment.newInstance(getString(R.string.checking_account));
			}

			if(!checkingAccountDialog.isVisible())
				checkingAccountDialog.show(getFragmentManager(), FM_TAG_ACTIVATION);
		}

		@Override
		protected void onCancelled(Boolean result) {
			if(checkingAccountDialog != null)
				checkingAccountDialog.dismissAllowingStateLoss();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean resu = false;

			try {
				// Login is tried only after activation returns true. On a SoapFaultException, resu
				// keeps its last value and the fault is stored for onPostExecute.
				resu = Connector.activateAccount(App.getContext(), msisdn, pin, pass);

				if(!resu) {
					resu = false;
				} else {
					resu = Connector.logIn(App.getContext(), msisdn, pass);
				}

			} catch (SoapFaultException e) {
				e.printStackTrace();
				error = e.getError();
			}

			return resu;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// UI work is skipped when the fragment is detached, so nothing is dismissed or
			// launched against a missing activity.
			if(isAdded()) {

				if(checkingAccountDialog != null) {
					checkingAccountDialog.dismissAllowingStateLoss();
				}

				// Show the error
				if(!result) {

					displayErrorsSafely(error);

				} else {

					// Delete now useless request details
					Prefs.setRequestDetails(App.getContext(), null, -1);

					// Finish all TalvaRen related activities
					HolaBaseActivity.finishAllActivities(App.getContext());

					// Launch main activity
					Intent i = new Intent(App.getContext(), MainActivity.class);
					// Main opens as a new task with existing TalvaRen activities already finished.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// CLEAR_TOP together with NEW_TASK opens MainActivity in a fresh task after
					// the other activities are finished.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);

					// finish current
					getSherlockActivity().finish();
				}
			}
		}
	}

	private class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

		private final String pin;
		private final String pass; 
		private final String[] msisdn;
		SoapFaultError error;

		public ChangePasswordTask(String[] msisdn, String pin, String password) {

			this.pin = pin;
			this.pass = password;
			this.msisdn = msisdn;

		}

		@Override
		protected void onPreExecute() {

			if(checkingAccountDialog == null){
				checkingAccountDialog = ProgressDialogFragment.newInstance(getString(R.string.checking_account));
				// The dialog is made non-cancelable only when this task creates it; a dialog
				// reused from activation keeps its own setting.
				checkingAccountDialog.setCancelable(false);
			}

			if(!checkingAccountDialog.isAdded())
				checkingAccountDialog.show(getFragmentManager(), FM_TAG_ACTIVATION);

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			try {

				changed = Connector.setPassword(App.getContext(), msisdn, pin, pass);
				changed = Connector.logIn(App.getContext(), msisdn, pass);

			} catch (SoapFaultException e) {

				e.printStackTrace();
				// Only the first fault from the exception's error list is kept for display.
				error = e.getErrors().get(0);

			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if(checkingAccountDialog != null)
				checkingAccountDialog.dismissAllowingStateLoss();

			if(!result) {
				displayErrorsSafely(error);
			} else {

				// Login preferences are cleared before the sync and the kick, so the user must log
				// in again with the new password.
				Prefs.clearPreferences(App.getContext(), "com.talvaren.client.LOGIN_PREFERENCES");
				
				// Start a sync after the password change
				SyncoService.startSync(App.getContext(), 1, true, "Password changed");

				// Kick user -> user should log in again to continue working
				HolaUtils.kickUser(App.getContext(), -1);

				// Launch main activity
				Intent i = new Intent(App.getContext(), MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The application context launches the activity, so this works even after the
				// fragment has lost its activity; NEW_TASK is set as that requires.
				App.getContext().startActivity(i);
				
				// The hosting activity is finished only if it is still present and not already
				// finishing.
				if(getActivity() != null && !getActivity().isFinishing()){
					getActivity().finish();
				}

			}
		}

	}

	private class RequestNewPin extends AsyncTask<Boolean, Void, Boolean> {

		private SoapFaultError er;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Uses the fragment's current msisdn, read when doInBackground runs, not a copy taken
			// when the task was created.
			Boolean forgotPassword = params[0];
			boolean res = false;

			try {

				if(forgotPassword) {
					res = Connector.resetPassword(App.getContext(), msisdn); 
				} else {
					res = Connector.register(App.getContext(), msisdn);
				}

			} catch (SoapFaultException e) {

				e.printStackTrace();
				er = e.getError();

			}

			return res;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Only failures give feedback here; a successful request shows nothing more.
			if(!result) {

				displayErrorsSafely(er);

			}

		}
	}
}
