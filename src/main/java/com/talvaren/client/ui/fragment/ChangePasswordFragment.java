/*
 * Lets the user type a new password twice, checks it locally, then sends it to the server in a
 * background task while a progress dialog shows. The host activity must implement
 * OnPasswordChanged, which onAttach enforces. On success that callback runs; on failure the SOAP
 * fault goes to the activity's displayErrors. The dialog is found by the same tag in onCreate and
 * onPostExecute so it can still be dismissed after the fragment is recreated.
 */
package com.talvaren.client.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.dialog.ProgressDialogFragment;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Utils;

public class ChangePasswordFragment extends HolaFragment {

	private static final String FM_TAG_CHANGING = "talvaren:changing";

	private Context mContext;

	private Button change;

	private EditText newPass, retypePass;

	private ProgressDialogFragment dialog;

	// Activity needs to implement this callback
	OnPasswordChanged mCallback;

	public interface OnPasswordChanged {
		public void onSuccessfullyChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The fragment cannot report success without this callback, so a wrong host fails at
			// attach time rather than later.
			mCallback = (OnPasswordChanged) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPasswordSuccessfullyChanged");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Picks up a progress dialog left showing from before a recreation.
		dialog = (ProgressDialogFragment) getFragmentManager()
				.findFragmentByTag(FM_TAG_CHANGING);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_change_password, null,
				false);

		change = (Button) view.findViewById(R.id.changepassword_btn_change);
		newPass = (EditText) view.findViewById(R.id.changepassword_newpassword);
		retypePass = (EditText) view
				.findViewById(R.id.changepassword_retypepassword);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Captured here and used by the click handler and by the task's network call.
		mContext = getSherlockActivity();

		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String newPassword = newPass.getText().toString();
				String retypePassword = retypePass.getText().toString();

				// Checks run in order and the first failure wins: "abc" against "abd" shows the
				// mismatch toast, and length is never tested.
				if (TextUtils.isEmpty(newPassword)
						|| TextUtils.isEmpty(retypePassword)) {
					Toast.makeText(mContext, R.string.change_password_empty,
							Toast.LENGTH_SHORT).show();
				} else if (!newPassword.equals(retypePassword)) {
					Toast.makeText(mContext, R.string.passwords_dont_match,
							Toast.LENGTH_SHORT).show();
				} else if (newPassword.length() < 6) {
					Toast.makeText(mContext, R.string.password_six_chars,
							Toast.LENGTH_SHORT).show();
				}
				else {
					// Connectivity is checked before any task is created, so offline attempts
					// never reach Connector.
					if (!Utils.isOnline(mContext)) {
						HolaUtils.dialogNetworkprompt(mContext).show();
					} else {
						// Each valid click starts a new task; an earlier one is not cancelled.
						mTask = new ChangePasswordTask();
						mTask.execute(newPassword);
					}
				}
			}
		});
	}

	ChangePasswordTask mTask;

	private class ChangePasswordTask extends
			AsyncTask<String, Void, Boolean> {

		private static final String FM_TAG_CHANGING = "talvaren:changing";

		/**
		 * Set only when changePassword throws, so it is null if the call simply returns false.
		 */
		SoapFaultError error;

		public ChangePasswordTask() {

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dialog != null) {
				dialog.dismissAllowingStateLoss();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = (ProgressDialogFragment) getChildFragmentManager()
					.findFragmentByTag(FM_TAG_CHANGING);
			// Reuses a dialog already registered under the tag instead of making a second one.
			if (dialog == null) {
				dialog = ProgressDialogFragment.newInstance(null,getString(R.string.loading));
			}
			dialog.show(getFragmentManager(), FM_TAG_CHANGING);
		}

		@Override
		protected Boolean doInBackground(String... pass) {
			String password = pass[0];
			// Stays false when the SOAP fault is caught.
			boolean result = false;
			try {
				result = Connector.changePassword(mContext, password);
			} catch (SoapFaultException e) {
				error = e.getError();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Once detached there is no activity for the callback or error display, so everything
			// below is skipped.
			if (!isAdded())
				return;

			// dismiss dialog
			dialog = (ProgressDialogFragment) getFragmentManager()
					.findFragmentByTag(FM_TAG_CHANGING);

			if (dialog != null) {
				dialog.dismissAllowingStateLoss();
			}

			// Unboxing is fine because doInBackground always returns a non-null Boolean.
			if (result) {
				mCallback.onSuccessfullyChanged();
			} else {
				// The host must also be a HolaBaseActivity, or this cast throws.
				HolaBaseActivity activity = (HolaBaseActivity) getSherlockActivity();
				activity.displayErrors(error);
			}
		}
	}

}
