/*
 * Hosts the settings pages in one container and switches among the main, messaging and
 * notification pages. The main page is added with no back stack entry while sub pages are pushed,
 * so the back stack count shows whether a sub page is up. Up uses that count to pop back to the
 * main page or leave for the main screen. Contact upload broadcasts and activity results go to
 * whichever page is current, and static helpers read a few stored settings.
 */
package com.talvaren.client.ui.fragment.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.preference.PreferenceFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.util.Utils;

/*
 *  An activity that handles the application preferences.
 */
public class PreferencesActivity extends HolaBaseActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback {
    private static final String TAG = "PreferencesActivity";

    public static final boolean LOCAL_DEBUG = false;

    public static final int PREF_MAIN = 0;
    public static final int PREF_MESSAGING = 1;
    public static final int PREF_NOTIFICATIONS = 2;

    /**
     * Shared by all three pages, so a lookup by this tag returns whichever page is currently
     * shown.
     */
    private static final String FM_TAG_MAIN_FRAG = "talvaren:pref_frag";

    @Override
    protected boolean listensToSyncProgress() {
        return true;
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        if ("com.talvaren.client.CONTACT_UPLOAD".equals(intent.getAction())) {
            notifyContactsUploaded();
        }
    }

    private void notifyContactsUploaded() {
        // The tagged page may be any of the three, so only a non-null result is called.
        final MainPreferenceFragment callback = Utils.as(MainPreferenceFragment.class,
                getSupportFragmentManager().findFragmentByTag(FM_TAG_MAIN_FRAG));
        if (callback != null) {
            callback.onContactsUploaded();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);

        // Same action string that onBroadcastReceive matches.
        addReceiveAction("com.talvaren.client.CONTACT_UPLOAD");

        // Indicate to the framework that we want to handle the Up navigation ourselves.
        final ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(R.string.settings);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the shown page, so a fresh main page is
        // added only on first creation, and only when the layout has the container.
        if (savedInstanceState == null && findViewById(R.id.preferences_holder) != null) {
            setPreferenceFragment(PREF_MAIN, false);
        }
    }

    public void setPreferenceFragment(int prefIndex, boolean addToBackstack) {
        PreferenceFragment frag = null;
        switch (prefIndex) {
            case PREF_MAIN:
                frag = MainPreferenceFragment.newInstance();
                break;
            case PREF_MESSAGING:
                frag = MessagingOptionsPreferenceFragment.newInstance();
                break;
            case PREF_NOTIFICATIONS:
                frag = NotificationsPreferenceFragment.newInstance();
                break;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.preferences_holder, frag, FM_TAG_MAIN_FRAG);

        if (addToBackstack) {
            // Sub pages are pushed so Back returns to the main page; the main page is not, so Back
            // from it leaves the activity.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Fragments set titles with resource ids in onResume; Activity.setTitle(int) resolves the
        // text and lands here, writing it into the action bar.
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HolaTrack.trackCustomDimensions(this.getApplicationContext());
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Go back to the main preference page if we're not already there,
                // otherwise return to the main activity.
                if (!gotoTop()) {
                    Intent i = new Intent(this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                break;
        }
        return true;
    }

    private boolean gotoTop() {
        boolean result = true;
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // For example, on the messaging page the count is 1 and popping shows the main page again;
        // on the main page the count is 0 and false is returned.
        final int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            result = false;
        } else {
            // A null name with the inclusive flag pops every entry, not just the top one.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return result;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Page changes go through the click listeners calling setPreferenceFragment, so this
        // callback declines every request.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the page in the container gets the result, and only if it implements the callback.
        final PreferenceActivityCallbacks callback = Utils.as(PreferenceActivityCallbacks.class,
                getSupportFragmentManager().findFragmentById(R.id.preferences_holder));
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static utility methods
     */

    public static boolean isQuickReplyAllowed(Context context) {
        // Quick reply is allowed only when notifications are on and the quick reply setting is
        // also on.
        if (!Prefs.getNotificationsPreference(context))
            return false;

        return Prefs.getQuickReplyPreference(context);
    }

    public static boolean areNotificationsAllowed(Context context) {
        return Prefs.getNotificationsPreference(context);
    }

    public static String getAvatarUploadType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key and the default value both come from string resources; with nothing stored, the
        // wifi only text is returned and shown as the summary.
        return prefs.getString(context.getString(R.string.key_upload_avatars_type),
                context.getString(R.string.upload_avatar_wifi_only));
    }

}
