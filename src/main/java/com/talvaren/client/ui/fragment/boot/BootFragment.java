/*
 * Collects the user's country and mobile number and checks the account with the server before
 * moving the registration flow forward. onCreateView builds the country spinner from two parallel
 * resource arrays. It preselects an entry from a prefilled country code or, failing that, from the
 * SIM country, and may auto-submit on the first show. The OK button validates and normalizes the
 * number, then runs CheckUserAccountTask. That task asks the server for the account status, may
 * clear login preferences or register automatically, and turns the outcome into a navigation code
 * for the host's RegistrationFlow.navigateTo. A progress dialog, found again by tag in onStart,
 * covers the network call.
 */
package com.talvaren.client.ui.fragment.boot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvaren.client.App;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.entity.Country;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.client.ui.adapter.CountryPrefixAdapter;
import com.talvaren.client.ui.dialog.ProgressDialogFragment;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;

public class BootFragment extends HolaFragment {
	/**
	 * A tag to identify back stack fragments.
	 */
	public static final String 	TAG = "BootFragment";
	/**
	 * Extra for {@link Bundle}. 
	 * Prefilled mobile number. String[] { COUNTRY_CODE, MOBILE_NUMBER }
	 */
	private static final String ARGS_PREFILLED_MSISDN = "com.talvaren.client.prefilled_msisdn";
	/**
	 * The same tag is used to show the progress dialog and to look it up again in onStart.
	 */
	private static final String FM_TAG_LOADING = "talvaren:loading";

	private CheckUserAccountTask mCheckTask;
	/**
	 * The host activity, captured in onAttach. It receives the final navigation code.
	 */
	private RegistrationFlow mCallback;
	/**
	 * Replaced each time a CheckUserAccountTask is constructed, and re-read from the
	 * FragmentManager in onStart.
	 */
	private ProgressDialogFragment dialog;

	private Spinner 	countriesSpinner;
	private EditText 	inputNumber;
	private Button 		okButton;
	private TextView 	terms;

	public BootFragment() {
		setRetainInstance(true);
	}

	/**
	 * Arguments are set only when a number is given, so getArguments() can be null later.
	 */
	public static BootFragment newInstance(String[] msisdn) {
		BootFragment f = new BootFragment();
		Bundle extras = new Bundle();
		if (msisdn != null) {
			extras.putStringArray(ARGS_PREFILLED_MSISDN, msisdn);
			f.setArguments(extras);
		}
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails as soon as the fragment is attached if the host cannot receive navigation
			// calls.
			mCallback = (RegistrationFlow) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RegistrationFlow");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//Restart the input of inputNumber and put its text and cursor back
		final Editable text = inputNumber.getText();
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.restartInput(inputNumber);
		inputNumber.setText(text);
		inputNumber.setSelection(text.length());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_intro, container, false);
		
		HolaTrack.trackView(getSherlockActivity().getApplicationContext(), "Check Account");
		
		countriesSpinner = (Spinner) v.findViewById(R.id.spinner_prefixes);
		terms = (TextView) v.findViewById(R.id.txt_terms);
		inputNumber = (EditText) v.findViewById(R.id.edit_inputNumber);

		//Get an array of Country codes and prefixes which will populate the countries spinner
		String[] codes = getResources().getStringArray(R.array.country_codes);
		String[] prefixes = getResources().getStringArray(R.array.country_prefixes);

		//Fetch the sim country code to decide which prefix to be selected initially
		String iso = HolaUtils.getSimCountryIso(getSherlockActivity());

		final int count = codes.length;
		// Stays -1 when no country matches, and that value is passed straight to setSelection.
		int selection = -1;
		String[] prefilled = null;
		boolean checkPrefix = false;

		//Set up input button
		okButton = (Button)v.findViewById(R.id.loginBtn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(inputNumber.getText())) {
					Toast.makeText(getActivity(), R.string.enter_your_number, Toast.LENGTH_SHORT).show();
				}else if(!Utils.isOnline(getSherlockActivity())){
					AlertDialog network = HolaUtils.dialogNetworkprompt(getSherlockActivity());
					network.show();

				} else {
					Utils.hideSoftKeyboard(getSherlockActivity());
					
						String selectedCountryCode = ((Country) countriesSpinner.getSelectedItem()).country_code;
						String setNumber = inputNumber.getText().toString();
						// Separators are stripped first, then leading zeros are dropped unless
						// only zeros remain. For example, "0612 345" becomes "612345", and "000"
						// becomes "0".
						String selectedMSISDN = PhoneNumberUtils.stripSeparators(setNumber).replaceFirst("^0+(?!$)","");
						String[] selectedAddress = new String[] { selectedCountryCode, selectedMSISDN };
						// A pending request action turns on the task's auto-redirect branch.
						mCheckTask = new CheckUserAccountTask(Prefs.hasPendingRequestAction(getActivity()), selectedAddress);
						mCheckTask.execute();
					}
			}
		});

		// A prefilled number is applied only on first creation, never when restoring state.
		if (savedInstanceState == null && getArguments() != null &&
				getArguments().containsKey(ARGS_PREFILLED_MSISDN)){
			prefilled = getArguments().getStringArray(ARGS_PREFILLED_MSISDN);
			// An empty prefilled country code falls back to SIM-based selection, but prefilled[1]
			// is still put into the number field below.
			if (!TextUtils.isEmpty(prefilled[0])){
				checkPrefix = true;
			} else {
				checkPrefix = false;
			}
		}

		ArrayList<Country> countryList = new ArrayList<Country> (count);

		// Walks both arrays by the index of codes, so prefixes must be at least as long. There is
		// no break, so the last matching index wins.
		for(int i=0; i<count; i++){
			if (checkPrefix){
				if (codes[i].equalsIgnoreCase(prefilled[0])){
					selection = i;
				}
			} else if (prefixes[i].equalsIgnoreCase(iso)) {
				selection = i;
			}
			countryList.add(new Country(i, null, codes[i], prefixes[i], null, null));
		}
		CountryPrefixAdapter adapter = new CountryPrefixAdapter(getSherlockActivity(), countryList);
		countriesSpinner.setAdapter(adapter);
		countriesSpinner.setSelection(selection);

		// Auto-submitting only on first creation keeps a rotation from sending the request again.
		if (savedInstanceState == null ){
			if (prefilled != null){
				inputNumber.setText(prefilled[1]);
				Utils.fixSelection(inputNumber);
			}
			HolaBaseActivity acti = getHolaActivity();
			if (acti instanceof BootScreen){
				BootScreen parent = (BootScreen) acti;
				if(parent.shouldFastForward()){
					String number = inputNumber.getText().toString();
					// Fast-forwarding needs a connection, a non-empty number and a pending request
					// action. performClick then runs the same checks and task as a manual tap.
					if(Utils.isOnline(getActivity()) && !TextUtils.isEmpty(number) && Prefs.hasPendingRequestAction(getActivity())){
						okButton.performClick();
					}
				}
			}	
		}

		initTerms();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// After a re-creation, the FragmentManager may restore a dialog whose task already ended.
		// It is dismissed unless the current task is still running.
		dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(FM_TAG_LOADING);
		// dismiss progress if no async tasks running (in case progress is
		// stuck)
		if (dialog != null && (mCheckTask == null || mCheckTask.getStatus() != AsyncTask.Status.RUNNING) && dialog.isAdded()){
			dialog.dismissAllowingStateLoss();
		}
	}

	private final void initTerms() {
		int highlight = getResources().getColor(R.color.hyperlink_color);
		String line = getString(R.string.by_touching);
		String actual_terms = getString(R.string.terms_and_conditions);
		String fullLine = String.format(line, actual_terms);

		ForegroundColorSpan fcs = new ForegroundColorSpan(highlight);

		// Finds where the terms text sits inside the formatted sentence, so only that part is
		// colored.
		int start = fullLine.indexOf(actual_terms);
		int end = start + actual_terms.length();

		SpannableStringBuilder sb = new SpannableStringBuilder(fullLine);
		sb.setSpan(fcs, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		terms.setText(sb);

		terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(getSherlockActivity());
				// Define Action Intent.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The link comes from stored preferences rather than a resource.
				intent.setData(Uri.parse(Prefs.getTermsOfUse(getActivity())));
				// Open the terms of use URI.
				startActivity(intent);
			}
		});
	}

	/**
	 * The result is an Integer navigation code; null means nothing is navigated. Errors travel
	 * separately in the error field.
	 */
	private class CheckUserAccountTask extends AsyncTask<String, Void, Integer> {
        /**
         * An internal code returned in place of a server status to request the banned-account
         * error display.
         */
        final static int SHOW_BANNED = 4000;
        private SoapFaultError error = null;
        private boolean autoRedirect;
        private String[] requestingAddress;

        public CheckUserAccountTask(boolean redirect, String[] address) {
        	// Built in the constructor, which the click handler calls on the UI thread, so
        	// onPreExecute can show it under the loading tag.
        	BootFragment.this.dialog = ProgressDialogFragment.newInstance(null, getString(R.string.checking_account));
        	autoRedirect = redirect;
        	requestingAddress = address;
        }

        @Override
        protected void onPreExecute() {
            BootFragment.this.dialog.show(getFragmentManager(),FM_TAG_LOADING);
        }
        @Override
        protected Integer doInBackground(String... params) {
            Integer response = null;
            try {
                response = Connector.getAccountStatus(App.getContext(), requestingAddress);
                // Runs only if the status call did not throw. Its own SoapFaultException is caught
                // below like any other.
                Prefs.validateRequestingAddress(App.getContext(), requestingAddress);
                // auto redirect
                if (autoRedirect) {
                    if (response == null) return null;
                    int requestedAction = Prefs.getRequestedAction(App.getContext());
                    switch (response) {
                        case 0:
                            // verify
                            if (requestedAction == RegistrationFlow.ACTION_REGISTER) {
                                response = 0;
                                return response;
                            }
                            // clear other preferences
                            Prefs.clearPreferences(App.getContext(), "com.talvaren.client.LOGIN_PREFERENCES");
                            // Any other requested action clears the login preferences and
                            // continues to the second switch.
                            break;
                        case 1:
                            // register
                            if (requestedAction == RegistrationFlow.ACTION_FORGOTPASSWORD) {
                                response = 0;
                                return response;
                            }
                            // clear other preferences
                            Prefs.clearPreferences(App.getContext(), "com.talvaren.client.LOGIN_PREFERENCES");
                            break;
                        case 11:
                            response = SHOW_BANNED;
                            return response;
                    }
                }
                // Maps the server status to a navigation code: 0 tries registration, 1 stays 1, 11
                // becomes SHOW_BANNED, and any other value passes through unchanged.
                if (response == null) return null;
                switch(response) {
                    case 0:
                        // If registration succeeds the code becomes 2; a failed registration is
                        // shown as a banned account.
                        boolean autoRegister = Connector.register(App.getContext(), requestingAddress);
                        if (autoRegister) {
                            response = 2;
                            break;
                        }
                        response = SHOW_BANNED;
                        break;
                    case 1:
                        response = 1;
                        break;
                    case 11:
                        response = SHOW_BANNED;
                        break;
                }
            } catch (SoapFaultException e) {
                // A response assigned before the exception may still be returned, but
                // onPostExecute checks error first, so it is ignored.
                error = e.getError();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer navigation) {
            // The dialog is dismissed before any error or navigation is handled, with state loss
            // allowed because this can run after the state has been saved.
            if (dialog != null && dialog.isAdded()) dialog.dismissAllowingStateLoss();
            if (error != null) {
                displayErrorsSafely(error);
            } else if (navigation != null) {
                if (navigation == SHOW_BANNED) {
                    // The error display is skipped if the fragment is no longer attached.
                    if (isAdded()) getHolaActivity().displayErrors(new SoapFaultError(6698,""));
                } else {
                    // Passes the same normalized address that was sent to the server, together
                    // with the navigation code.
                    mCallback.navigateTo(requestingAddress, navigation);
                }
            }
        }
    }
}
