/*
 * Sends a password reset for the mobile number passed in as arguments and, on success, tells the
 * host to move to the next registration step. newInstance stores the number; onCreate reads it
 * into showingMSISDN, and onCreateView shows it in the header. The reset button starts
 * ResetPasswordTask. That task covers the call with a progress dialog under a fixed tag, skips the
 * server when the same request is already recorded, and reports back through
 * RegistrationFlow.navigateTo. onStart clears a leftover dialog when no task is running.
 */
package com.talvaren.client.ui.fragment.boot;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.App;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.ui.dialog.ProgressDialogFragment;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.util.HolaUIUtils;

/**
 * Lets the user request a password reset for the shown mobile number.
 */
public class ForgotPasswordFragment extends HolaFragment {

	/**
	 * The same key is used for the creation arguments and for the saved instance state.
	 */
	private static final String ARGS_MSISDN = "com.talvaren.client.msisdn";
	private static final String FM_TAG_CHECKING = "talvaren:checking_acc";
	
	/**
	 * The host activity, set in onAttach, which receives the navigation call after a successful
	 * reset.
	 */
	RegistrationFlow mCallback;
	private ResetPasswordTask mResetTask;
	private ProgressDialogFragment dialog;

	private TextView txtView;

	protected static String ADDRESS = "address";

	private String[] showingMSISDN;

	public ForgotPasswordFragment() {
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (RegistrationFlow) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RegistrationFlow");
		}
	}

	public static Fragment newInstance(String[] msisdn) {
		ForgotPasswordFragment f = new ForgotPasswordFragment();
		Bundle args = new Bundle();
		if (msisdn != null) {
			args.putStringArray(ARGS_MSISDN, msisdn);
		}
		// Arguments are attached only when a number was given, so getArguments() is null
		// otherwise.
		if (!args.isEmpty()) {
			f.setArguments(args);
		}
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null field here is passed as is to the header and to the reset task.
		showingMSISDN = getArguments() != null ? getArguments().getStringArray(ARGS_MSISDN) : null;
	}
	@Override
	public void onStart() {
		super.onStart();
		dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(FM_TAG_CHECKING);
		// Dismisses a dialog restored by the FragmentManager once its task is gone or finished.
		if (dialog!=null && dialog.isAdded() && (mResetTask == null || mResetTask.getStatus() != AsyncTask.Status.RUNNING)){
			dialog.dismissAllowingStateLoss();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgotpassword,
				container, false);
		
		HolaTrack.trackView(getSherlockActivity().getApplicationContext(), "Forgot Password");
		
		txtView = (TextView) view.findViewById(R.id.txt_mobile_number);
		
		view.findViewById(R.id.forgot_password).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap creates a new task; the field keeps only the latest one, which
						// onStart uses for its running check.
						mResetTask = new ResetPasswordTask(showingMSISDN);
						mResetTask.execute();
					}
				});

		HolaUIUtils.setMobileHeader(getHolaActivity(), txtView, showingMSISDN);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the number in the saved state under the argument key; onCreate reads only the
		// arguments.
		outState.putStringArray(ARGS_MSISDN, showingMSISDN);
	}
	private class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

		private SoapFaultError error = null;
		private String[] requestingMSISDN;

		public ResetPasswordTask(String[] showingMSISDN) {
			this.requestingMSISDN = showingMSISDN;
		}

		@Override
		protected void onPreExecute() {
			// Reuses a dialog found in onStart or left from an earlier tap, and creates one only
			// when there is none.
			if (dialog == null) {
				dialog = ProgressDialogFragment.newInstance(getString(R.string.checking_account));
			}
			dialog.show(getFragmentManager(),FM_TAG_CHECKING);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean reset = false;
			try {
				// If the user already requested this action
				// with the same MSISDN
				boolean redundant = Prefs.compareRequestingAction(
						App.getContext(), requestingMSISDN,
						RegistrationFlow.ACTION_FORGOTPASSWORD);
				// The same MSISDN already has a forgot-password action on record, so skip the server call and
				// report success so the user moves on.
				if (redundant) {
					return true;
				} else {
					reset = Connector.resetPassword(App.getContext(),
							requestingMSISDN);
				}
			} catch (SoapFaultException e) {
				e.printStackTrace();
				error = e.getError();
			}
			// Stays false when the server call throws, so onPostExecute shows the error and does
			// not navigate.
			return reset;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A false result without an error only dismisses the dialog, leaving the user on this
			// screen.
			if (dialog != null && dialog.isAdded()) dialog.dismissAllowingStateLoss();
			if (error != null) {
				displayErrorsSafely(error);
			} else if (result) {
				// Let the parent activity navigate to the next step
				mCallback.navigateTo(showingMSISDN, 0);
			}
		}
	}

}
