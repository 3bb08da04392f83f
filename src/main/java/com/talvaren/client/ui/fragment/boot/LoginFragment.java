/*
 * Lets the user enter a password for a login address that arrives as a String[] argument and logs
 * in with it through a background LoginTask. The address array is read from the arguments in
 * onCreate, shown in a header, passed to Connector.logIn, and handed to the host activity, which
 * must implement RegistrationFlow, when "forgot password" is tapped. During the call a
 * ProgressDialogFragment is shown under FM_TAG_CHECKING. Because the fragment is retained and the
 * dialog can be recreated, the dialog is looked up again by that tag in onStart and onPostExecute.
 * On success every activity is finished and MainActivity is started as a first login; on failure
 * an inline error or a fault dialog is shown.
 */
package com.talvaren.client.ui.fragment.boot;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.dialog.ProgressDialogFragment;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.util.HolaUIUtils;
import com.talvaren.client.util.Utils;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class LoginFragment extends HolaFragment {

	/**
	 * Builds the fragment; when value is null no arguments are set and loginAdress stays null.
	 */
	public static Fragment newInstance(String[] value) {

		LoginFragment f = new LoginFragment();
		if (value != null) {
			Bundle args = new Bundle();
			args.putStringArray(ARGS_LOGIN_ADDRESS, value);
			f.setArguments(args);
		}
		return f;

	}

	protected static final String LOGTAG = "LoginFragment";
	private static final String FM_TAG_CHECKING = "talvaren:checking_acc";
	private RegistrationFlow mCallback;
	private TextView forgotPassword;
	protected static String ARGS_LOGIN_ADDRESS = "com.talvaren.client.prefilled_login_address";

	private String[] loginAdress = null;
	private EditText edit_pass;
	private TextView errorView, mobileNumber_Header;
	private CheckBox ch;
	private ProgressDialogFragment dialog;
	boolean beingRestored = false;

	/**
	 * Retaining the instance keeps loginAdress and the other fields across configuration changes,
	 * so a running LoginTask still reports to this same object.
	 */
	public LoginFragment() {
		// Required empty public constructor
		setRetainInstance(true);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		if (extras != null && extras.containsKey(ARGS_LOGIN_ADDRESS)) {
			loginAdress = extras.getStringArray(ARGS_LOGIN_ADDRESS);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails for any host that does not implement RegistrationFlow, and it is
			// rethrown with a clearer message.
			mCallback = (RegistrationFlow) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RegistrationFlow");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		HolaTrack.trackView(getActivity().getApplicationContext(), "Login");
		edit_pass = (EditText) v.findViewById(R.id.edit_pass);
		errorView = (TextView) v.findViewById(R.id.login_tv_invalidPassword);
		forgotPassword = (TextView) v.findViewById(R.id.txt_forgot_pass);
		forgotPassword.setClickable(true);

		mobileNumber_Header = (TextView) v
				.findViewById(R.id.txt_mobile_number);

		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(getSherlockActivity());
				mCallback.onForgotPasswordClicked(loginAdress);
			}
		});

		v.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String passwordString = edit_pass.getText().toString();

						// An empty password never reaches the server; it only reveals the inline
						// error.
						if (TextUtils.isEmpty(passwordString)) {
							errorView.setVisibility(View.VISIBLE);
						} else {
							// The fields are passed through the constructor, so execute() needs no
							// params and doInBackground ignores them.
							new LoginTask(loginAdress, passwordString)
									.execute();
						}

					}
				});

		ch = (CheckBox) v.findViewById(R.id.ch_hide_password);

		HolaUIUtils.setMobileHeader(getActivity(), mobileNumber_Header,
				loginAdress);

		return v;
	}

	/**
	 * Setting a null transformation shows plain text, and a PasswordTransformationMethod masks it
	 * again. The selection is saved first and restored afterwards so the cursor or highlighted
	 * range stays where the user left it after the swap.
	 */
	private void fixPasswordVisibility(boolean isChecked) {
		int start = edit_pass.getSelectionStart();
		int end = edit_pass.getSelectionEnd();

		if (isChecked) {
			edit_pass.setTransformationMethod(null);

		} else {
			edit_pass
					.setTransformationMethod(new PasswordTransformationMethod());
		}

		edit_pass.setSelection(start, end);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Picks up a progress dialog that may still be showing from before a recreation, so
		// onPreExecute reuses it rather than adding a second one.
		dialog = (ProgressDialogFragment) getFragmentManager()
				.findFragmentByTag(FM_TAG_CHECKING);
		// Applies the checkbox state before the listener is attached, so a state restored by the
		// system also takes effect, without showing a toast.
		fixPasswordVisibility(ch.isChecked());

		ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				fixPasswordVisibility(isChecked);
				if (isChecked)
					Toast.makeText(getSherlockActivity(),
							R.string.password_visible, Toast.LENGTH_SHORT)
							.show();
				else
					Toast.makeText(getSherlockActivity(),
							R.string.password_hidden, Toast.LENGTH_SHORT)
							.show();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The flag is true only while the superclass's onActivityCreated runs.
		beingRestored = true;
		super.onActivityCreated(savedInstanceState);
		beingRestored = false;
	}

	private class LoginTask extends AsyncTask<String, Void, Boolean> {
		final String[] loginAddress;
		final String loginPassword;
		SoapFaultError error;

		public LoginTask(String[] msisdn, String pass) {
			super();
			loginAddress = msisdn;
			loginPassword = pass;

		}

		@Override
		protected void onPreExecute() {
			if (dialog == null)
				dialog = ProgressDialogFragment
						.newInstance(getString(R.string.checking_account));

			// The dialog is shown only if it is not already added, so reusing a found dialog does
			// not add it twice.
			if (!dialog.isAdded())
				dialog.show(getFragmentManager(), FM_TAG_CHECKING);

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Stays false when a SoapFaultException is caught, so a fault always leads to the
			// failure branch.
			Boolean result = false;
			try {
				result = Connector
						.logIn(App.getContext(), loginAddress, loginPassword);
			} catch (SoapFaultException e) {
				// Only the first error of the fault is kept; onPostExecute uses it to pick which
				// error UI to show.
				error = (SoapFaultError) e.getErrors().get(0);
				e.printStackTrace();
			}
			return result;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The task can finish after the fragment is detached, and the calls below need an
			// attached fragment.
			if (!isAdded())
				return;

			dialog = (ProgressDialogFragment) getFragmentManager()
					.findFragmentByTag(FM_TAG_CHECKING);

			// State-loss dismissal is used because this callback can run after the activity has
			// saved its state.
			if (dialog != null)
				dialog.dismissAllowingStateLoss();

			if (result) {

				// Reset the stored request details of the previous session
				Prefs.setRequestDetails(App.getContext(), null, -1);

				// Every activity is finished before MainActivity starts, so the login screens
				// cannot be reached by going back.
				HolaBaseActivity.finishAllActivities(App.getContext());
				Intent i = new Intent(App.getContext(), MainActivity.class);
				i.putExtra("com.talvaren.client.IS_FIRST_LOGIN", true);
				startActivity(i);
				getHolaActivity().finish();

			} else {
				// Error ID 3, or a failed login without a fault, is shown through the inline
				// password error. Any other fault hides it and goes through displayErrorsSafely.
				if (error == null || error.getErrorID() == 3) {
					if (errorView != null)
						errorView.setVisibility(View.VISIBLE);
				} else {
					if (errorView != null)
						errorView.setVisibility(View.INVISIBLE); //when using displayErrors we should hide the other errors
					displayErrorsSafely(error);
				}
			}

		}

	}

}
