/*
 * Builds the top settings page from an XML resource and wires its entries. Two entries open the
 * messaging and notification pages through the host activity, and the rest go to a
 * PreferenceHandler that sets click actions and summaries. The handler is created in onCreate and
 * refreshed in onResume, so the sync and default SMS summaries reflect changes made while the page
 * was hidden. The host activity calls onContactsUploaded, and the sync callbacks refresh the sync
 * summary once a sync stops.
 */
package com.talvaren.client.ui.fragment.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.view.preference.PreferenceFragment;

import com.talvaren.client.ErrorItem;
import com.talvaren.client.R;
import com.talvaren.client.ui.activity.SyncStateCallbacks;

/**
 * The fragment handling the main portion of the application preferences
 */
public class MainPreferenceFragment extends PreferenceFragment implements SyncStateCallbacks, PreferenceActivityCallbacks {
    private static final String TAG = MainPreferenceFragment.class.getSimpleName();

    /**
     * These keys must match keys in the inflated XML, since findPreference returns null for a key
     * it doesn't find.
     */
    private static final String MESSAGING_CATEGORY_KEY = "key_cat_messaging_options";
    private static final CharSequence DEFAULTSMS_KEY = "key_defaultsmsapp";
    private static final CharSequence SMS_MMS_KEY = "key_sms_mms";
    private static final CharSequence NOTIFICATIONS_KEY = "screen_notification_settings";

    public static final String KEY_MMS_RETRIEVE_ROAMING = "prefs_retrieve_roaming";
    public static final String KEY_SYNC_NOW = "pref_sync_now";
    public static final String KEY_CHANGE_PASSWORD = "change_password";
    public static final String KEY_DELETE_ACCOUNT = "delete_account";

    PreferencesActivity mPrefActivity;

    PreferenceHandler mPrefHandler;

    public MainPreferenceFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onAttach(Activity activity) {
        // The click listeners call back into the host to switch pages, so any other host is
        // refused before the fragment attaches.
        if (!(activity instanceof PreferencesActivity)) {
            throw new IllegalArgumentException("MainPreferenceFragment must be attached on a PreferenceActivity");
        }
        mPrefActivity = (PreferencesActivity) activity;
        super.onAttach(activity);
    }

    public static MainPreferenceFragment newInstance() {
        MainPreferenceFragment f = new MainPreferenceFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated first, because every findPreference call below looks up entries
        // it creates.
        addPreferencesFromResource(R.xml.preferences_v2);

        mPrefHandler = new PreferenceHandler(getHolaActivity());

        final PreferenceGroup messagingOptions = (PreferenceGroup) findPreference(MESSAGING_CATEGORY_KEY);
        Preference defaultSMS = findPreference(DEFAULTSMS_KEY);
        // On releases before KitKat the handler removes the default SMS entry from this group
        // instead of wiring it.
        mPrefHandler.setDefaultSMSPreference(messagingOptions, defaultSMS);

        PreferenceScreen smsmms = (PreferenceScreen) findPreference(SMS_MMS_KEY);
        smsmms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Adds the page to the back stack, so Back or Up returns to this page.
                mPrefActivity.setPreferenceFragment(PreferencesActivity.PREF_MESSAGING, true);
                return true;
            }
        });

        PreferenceScreen notifications = (PreferenceScreen) findPreference(NOTIFICATIONS_KEY);
        notifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mPrefActivity.setPreferenceFragment(PreferencesActivity.PREF_NOTIFICATIONS, true);
                return true;
            }
        });

        mPrefHandler.setSyncNowPreference(findPreference(KEY_SYNC_NOW));
        mPrefHandler.setChangePasswordPreference(findPreference(KEY_CHANGE_PASSWORD));
        mPrefHandler.setDeleteAccountPreference(findPreference(KEY_DELETE_ACCOUNT));
        mPrefHandler.setAvatarUploadType(findPreference(getString(R.string.key_upload_avatars_type)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the summaries of entries registered with the handler, such as the last sync
        // times, then names the action bar after this page.
        mPrefHandler.onActivityResumed();
        getActivity().setTitle(R.string.settings);
    }

    /**
     * Implement SyncStateCallbacks
     */

    @Override
    public void onSyncStarted(boolean isUserTriggered) {
        // Do nothing for now
    }

    @Override
    public void onSyncStopped(boolean isUserTriggered) {
        // Reloads the stored sync timestamps into the sync now summary once a sync ends.
        mPrefHandler.updateSyncNowSummary();
    }

    @Override
    public boolean onSyncError(boolean isUserTriggered, ErrorItem errorItem) {
        return false;
    }

    public void onContactsUploaded() {
        mPrefHandler.updateSyncNowSummary();
    }
}
