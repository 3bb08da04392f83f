package com.talvaren.client.ui.fragment.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.dialog.ErrorDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings on the support-v4 PreferenceFragment: the main screen lists its preferences
 * and opens a sub-screen, and the sync service's state reaches it through the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void mainSettingsListPreferencesAndOpenSubScreen() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        MainPreferenceFragment main = (MainPreferenceFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_holder);
        ListView list = (ListView) main.getView().findViewById(android.R.id.list);
        int smsMms = position(list.getAdapter(), main.findPreference("key_sms_mms"));
        assertTrue(smsMms >= 0);

        list.performItemClick(list.getAdapter().getView(smsMms, null, list), smsMms, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.preferences_holder)
                instanceof MessagingOptionsPreferenceFragment);
    }

    @Test
    public void syncStateReachesSettings() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        MainPreferenceFragment main = (MainPreferenceFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_holder);
        Preference syncNow = main.findPreference(MainPreferenceFragment.KEY_SYNC_NOW);
        assertEquals("", syncNow.getSummary().toString());

        // A finished sync refreshes the last-sync summary.
        Prefs.setLastContactsSync(app, System.currentTimeMillis());
        send(app, SyncoService.Intents.STATE_SERVICE_STOPPED, false, null);
        assertFalse(syncNow.getSummary().toString().isEmpty());

        // An error no fragment handles is shown only for a sync the user started.
        String tag = ErrorDialogFragment.getMessageTag(480);
        send(app, SyncoService.Intents.STATE_SERVICE_ERROR, false, new SoapFaultError(480, "invalid"));
        assertNull(settings.getSupportFragmentManager().findFragmentByTag(tag));
        send(app, SyncoService.Intents.STATE_SERVICE_ERROR, true, new SoapFaultError(480, "invalid"));
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * Sends the sync service's state broadcast as SyncoService does.
     */
    private static void send(Application app, int state, boolean userTriggered, SoapFaultError error) {
        Intent intent = new Intent(SyncoService.Intents.ACTION_SYNC_SERVICE_STATE);
        intent.putExtra(SyncoService.Intents.EXTRA_SERVICE_STATE, state);
        if (userTriggered) {
            intent.putExtra(SyncoService.Intents.EXTRA_IS_USER_TRIGGERED, true);
        }
        if (error != null) {
            intent.putExtra(SyncoService.Intents.EXTRA_ERROR_ITEM, error);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(ListAdapter adapter, Preference preference) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                return i;
            }
        }
        return -1;
    }
}
