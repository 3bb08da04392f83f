/*
 * Shows the notification settings page, whose ringtone entry gets its summary from a
 * PreferenceHandler. The summary is set at once when the user picks a sound, and again on each
 * resume from the value saved under the same key. Like the main page, it only attaches to the
 * preferences activity.
 */
package com.talvaren.client.ui.fragment.preference;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.preference.PreferenceFragment;

import com.talvaren.client.R;

public class NotificationsPreferenceFragment extends PreferenceFragment implements PreferenceActivityCallbacks {

    private static final CharSequence KEY_RINGTONE_PREF = "ringtone_selected";

    private PreferenceHandler mPrefHandler;
    private PreferencesActivity mPrefActivity;

    public NotificationsPreferenceFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onAttach(Activity activity) {
        // Any host other than the preferences activity is refused before attaching.
        if (!(activity instanceof PreferencesActivity)) {
            throw new IllegalArgumentException("MainPreferenceFragment must be attached on a PreferenceActivity");
        }
        mPrefActivity = (PreferencesActivity) activity;
        super.onAttach(activity);
    }

    public static NotificationsPreferenceFragment newInstance() {
        NotificationsPreferenceFragment f = new NotificationsPreferenceFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_notifications);

        mPrefHandler = new PreferenceHandler(getHolaActivity());
        mPrefHandler.setRingtonePreference(findPreference(KEY_RINGTONE_PREF));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity overrides setTitle to write into its action bar.
        getActivity().setTitle(R.string.notifications);
        mPrefHandler.onActivityResumed();
    }
}
