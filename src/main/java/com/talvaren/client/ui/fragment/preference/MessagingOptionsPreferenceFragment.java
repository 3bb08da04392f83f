/*
 * Shows the SMS and MMS settings page and lets a PreferenceHandler wire the charset, sending
 * method and MMS auto retrieve entries. Only the charset entry is registered for refresh, so
 * onResume updates its summary while the other two are set up only once in onCreate.
 */
package com.talvaren.client.ui.fragment.preference;

import android.os.Bundle;
import android.support.v4.view.preference.PreferenceFragment;

import com.talvaren.client.R;

/**
 * Fragment for handling Messaging preferences (SMS/MMS)
 */
public class MessagingOptionsPreferenceFragment extends PreferenceFragment {

    public static final String KEY_MMS_AUTO_RETRIEVE = "pref_auto_retrieve";
    public static final String KEY_PRIORITY_SENDING_METHOD = "priority_sending_method";
    public static final String KEY_SEND_CHARSET = "sms_send_charsets";
    /**
     * Same key as the public constant, typed as CharSequence to match findPreference.
     */
    private static final CharSequence KEY_MMS_AUTORETRIEVE = KEY_MMS_AUTO_RETRIEVE;

    private PreferenceHandler mPrefHandler;

    public MessagingOptionsPreferenceFragment() {

    }

    public static MessagingOptionsPreferenceFragment newInstance() {
        MessagingOptionsPreferenceFragment f = new MessagingOptionsPreferenceFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_messaging_options);
        mPrefHandler = new PreferenceHandler(getHolaActivity());

        mPrefHandler.setCharsetPreference(findPreference(KEY_SEND_CHARSET));
        mPrefHandler.setSendingMethodPriorityPreference(findPreference(KEY_PRIORITY_SENDING_METHOD));
        mPrefHandler.setMMSAutoRetrievePreference(findPreference(KEY_MMS_AUTORETRIEVE));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only update the preferences while the fragment is attached to an activity
        if (isAdded()) {
            mPrefHandler.onActivityResumed();
            getActivity().setTitle(R.string.sms_and_mms);
        }
    }
}
