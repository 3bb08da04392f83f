/*
 * Attaches click and change listeners to settings entries and keeps their summaries in step with
 * stored settings. Entries whose summary must be refreshed later are stored in a sparse array
 * under small int keys. onActivityResumed walks those keys and refreshes only the entries that
 * were registered, so a page that never passed an entry simply skips it. Entries that only need a
 * click action or a one-time summary are not stored. Each page creates its own handler, bound to
 * the host activity it uses for resources, settings and starting screens.
 */
package com.talvaren.client.ui.fragment.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.util.SparseArrayCompat;

import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.ChangePasswordActivity;
import com.talvaren.client.ui.activity.DeleteAccountActivity;
import com.talvaren.client.ui.dialog.MethodSelectionDialog;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

public class PreferenceHandler {

    /**
     * Slots in mPreferences; an entry is refreshed on resume only if its setter stored it under
     * one of these.
     */
    private static final int KEY_DEFAULT_SMS = 0;
    private static final int KEY_SMS_CHARSET = 1;
    private static final int KEY_RINGTONE = 2;
    private static final int KEY_SYNCNOW = 3;
    private static final int KEY_AVATAR_UPLOAD_TYPE = 4;

    private HolaBaseActivity mActivity;
    /**
     * Holds the registered entries; get returns null for a slot that was never filled.
     */
    private SparseArrayCompat<Preference> mPreferences;

    public PreferenceHandler(HolaBaseActivity activity)  {
        mActivity = activity;
        mPreferences = new SparseArrayCompat<Preference>();
    }

    public void onActivityResumed() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        if (mPreferences.get(KEY_DEFAULT_SMS) != null) {
            showOrHideDefaultSMSPreference(mPreferences.get(KEY_DEFAULT_SMS));
        }

        if (mPreferences.get(KEY_SMS_CHARSET) != null) {
            setCharsetSummary(mPreferences.get(KEY_SMS_CHARSET), Prefs.getSMSCharset(mActivity));
        }

        if (mPreferences.get(KEY_RINGTONE) != null) {
            // Reads the same key the notifications page uses for its ringtone entry. Null means
            // nothing was chosen yet, which setRingtoneSummary treats as the default sound.
            final String ringSelected = sharedPreferences.getString("ringtone_selected", null);
            setRingtoneSummary(mPreferences.get(KEY_RINGTONE), ringSelected);
        }

        if (mPreferences.get(KEY_SYNCNOW) != null) {
            updateSyncNowSummary(mPreferences.get(KEY_SYNCNOW));
        }

        if (mPreferences.get(KEY_AVATAR_UPLOAD_TYPE) != null) {
            // Passes the stored value itself, which becomes the summary text.
            setAvatarUploadSummary(PreferencesActivity.getAvatarUploadType(mActivity));
        }
    }

    private void setAvatarUploadSummary(String avatarUploadType) {
        // Callers must register the entry through setAvatarUploadType first; the change listener
        // can only run after that.
        if (mPreferences.get(KEY_AVATAR_UPLOAD_TYPE) == null) {
            throw new IllegalArgumentException("Avatar Upload Type Preference not set");
        }

        mPreferences.get(KEY_AVATAR_UPLOAD_TYPE).setSummary(avatarUploadType);
    }

    public void updateSyncNowSummary() {
        // Throws unless setSyncNowPreference ran first, so the main page's sync callbacks depend
        // on onCreate having wired the entry.
        if (mPreferences.get(KEY_SYNCNOW) == null) {
            throw new IllegalArgumentException("Sync Now Preference not set");
        }

        updateSyncNowSummary(mPreferences.get(KEY_SYNCNOW));
    }

    /**
     * This preference keeps tracks of both the messages, and the contacts successful sync timestamp. It is
     * the preference's responsibility to be updated after a new sync.
     * @param preference
     */
    private void updateSyncNowSummary(Preference preference) {
        final StringBuilder summary = new StringBuilder();
        final Long lastMessagesSync = Prefs.getLastSuccessfulSyncTimestamp(mActivity);
        // A missing or zero timestamp means no successful sync, and its line is left out.
        if (lastMessagesSync != null && lastMessagesSync > 0) {
            final String fullDate = MessagingUtils.formatTimeStampString(mActivity, lastMessagesSync, true);
            summary.append(String.format(mActivity.getString(R.string.lastsync_messages), fullDate));
        }

        final Long lastContactsSync = Prefs.getLastContactsSync(mActivity);
        if (lastContactsSync != null && lastContactsSync > 0) {
            final String fullDate = MessagingUtils.formatTimeStampString(mActivity, lastContactsSync, true);
            // The newline only separates two lines. With both times set, the summary has a
            // messages line then a contacts line; with only the contacts time it has that single
            // line; with neither it is empty.
            if (summary.length() != 0) {
                summary.append("\n");
            }
            summary.append(String.format(mActivity.getString(R.string.lastsync_contacts), fullDate));
        }
        preference.setSummary(summary.toString());
    }

    public void setDefaultSMSPreference(PreferenceGroup messagingOptions, Preference defaultSMS) {
        // Before KitKat the entry is removed and never registered, so onActivityResumed skips it.
        if (!DeviceUtils.hasKitKat()) {
            messagingOptions.removePreference(defaultSMS);
        } else {
            defaultSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // When the app is already the default it opens wireless settings, otherwise it
                    // calls setDefaultSmsApp. The title and summary update on the next resume.
                    if (MessagingUtils.isDefaultSmsApp(mActivity)) {
                        Open.startWirelessSettings(mActivity);
                    } else {
                        MessagingUtils.setDefaultSmsApp(mActivity);
                    }
                    return true;
                }
            });
            mPreferences.put(KEY_DEFAULT_SMS, defaultSMS);
        }
    }

    private void setRingtoneSummary(Preference preference, String ringtoneString) {
        Uri ringtoneUri;
        // Both null and DEFAULT_SOUND map to the system's default notification sound.
        if (ringtoneString == null || "DEFAULT_SOUND".equals(ringtoneString)) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            ringtoneUri = Uri.parse(ringtoneString);
        }

        String name;
        Ringtone ringtone = RingtoneManager.getRingtone(mActivity, ringtoneUri);
        // If the system can't resolve the URI to a ringtone, the previous summary is left as it
        // was.
        if (ringtone != null) {
            name = ringtone.getTitle(mActivity);
            preference.setSummary(name);
        }
    }

    public void setRingtonePreference(Preference ringtonePreference) {
        ringtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the new value be saved, and the summary is set from that
                // value right away.
                setRingtoneSummary(preference, (String) newValue);
                return true;
            }
        });
        mPreferences.put(KEY_RINGTONE, ringtonePreference);
    }

    public void setCharsetPreference(Preference charsetPreference) {
        charsetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value arrives as a String, so it goes through the String overload to get
                // the same int code the resume path reads.
                final int resource = Prefs.getSMSCharset((String) newValue);
                setCharsetSummary(preference, resource);
                return true;
            }
        });
        mPreferences.put(KEY_SMS_CHARSET, charsetPreference);
    }

    private void setCharsetSummary(Preference preference, int sendMethod) {
        int resource = -1;

        // Code 1 shows the automatic label and 2 the GSM label; any other code clears the summary.
        if (sendMethod == 1) {
            resource = R.string.automatic;
        } else if (sendMethod == 2) {
            resource = R.string.gsm;
        }

        if (resource != -1) {
            preference.setSummary(resource);
        } else {
            preference.setSummary(null);
        }
    }

    private void showOrHideDefaultSMSPreference(Preference preference) {
        // Only the title and summary change here; the entry stays on screen either way.
        if (MessagingUtils.isDefaultSmsApp(mActivity)) {
            preference.setTitle(mActivity.getString(R.string.default_sms_enabled));
            preference.setSummary(mActivity.getString(R.string.touch_to_change_default));

        } else {
            preference.setTitle(mActivity.getString(R.string.default_sms_disabled));
            // The app name is inserted into the touch to set default text.
            String formatted = String.format(mActivity.getString(R.string.touch_to_set_default), mActivity.getString(R.string.app_name));
            preference.setSummary(formatted);
        }
    }

    public void setSendingMethodPriorityPreference(Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is shown through the activity's support fragment manager with no tag,
                // and this entry is never stored for refresh.
                final MethodSelectionDialog dialog = MethodSelectionDialog.newInstance(false, false, true);
                dialog.setShowsDialog(true);
                dialog.show(mActivity.getSupportFragmentManager(), null);
                return true;
            }
        });
    }

    public void setMMSAutoRetrievePreference(Preference autoRetrieve) {
        // The summary is set once here and not on resume, since this entry is not registered.
        if (HolaUtils.getMMSSupport()) {
            autoRetrieve.setSummary(R.string.auto_retrieve_summary);
        } else {
            autoRetrieve.setSummary(R.string.auto_retrieve_unsupported_summary);
        }
    }

    public void setSyncNowPreference(Preference syncNowPreference) {
        syncNowPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When offline, a network prompt dialog is shown instead of starting a sync.
                if (Utils.isOnline(mActivity)) {
                    HolaTrack.trackUiEvent(mActivity.getApplicationContext(), "refresh");
                    SyncoService.startSync(mActivity, 15, true, "Preference sync now");
                } else {
                    HolaUtils.dialogNetworkprompt(mActivity).show();
                }
                return true;
            }
        });
        // The entry must be stored before updateSyncNowSummary, which throws when the slot is
        // empty.
        mPreferences.put(KEY_SYNCNOW, syncNowPreference);
        updateSyncNowSummary();
    }

    public void setChangePasswordPreference(Preference changePasswordPreference) {
        changePasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts the screen from the host activity; the entry is not registered because it
                // has no summary to refresh.
                final Intent i = new Intent(mActivity, ChangePasswordActivity.class);
                mActivity.startActivity(i);
                return true;
            }
        });
    }

    public void setDeleteAccountPreference(Preference deleteAccountPreference) {
        deleteAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent i = new Intent(mActivity, DeleteAccountActivity.class);
                mActivity.startActivity(i);
                return true;
            }
        });
    }

    public void setAvatarUploadType(Preference avatarUploadPreference) {
        // Stored first so that setAvatarUploadSummary, called by the change listener, finds the
        // entry.
        mPreferences.put(KEY_AVATAR_UPLOAD_TYPE, avatarUploadPreference);

        avatarUploadPreference.setSummary(PreferencesActivity.getAvatarUploadType(mActivity));

        avatarUploadPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setAvatarUploadSummary((String) newValue);
                return true;
            }
        });
    }
}
