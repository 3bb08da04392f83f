package com.talvaren.client.ui.fragment.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.dialog.MethodSelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The user's choices in the settings as the app then reads them: the SMS charset, MMS
 * retrieval, the avatar upload network and the ringtone; the sending-method order opens its
 * dialog, sync now starts a sync, the default SMS entry asks to become the default, and a contact
 * upload shows in the last-sync summary. Leaving the settings reports the choices to analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsChoicesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void mainSettingsActions() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle();
		MainPreferenceFragment main = (MainPreferenceFragment) current(settings);

		click(main.getView(), main.findPreference("key_defaultsmsapp"));
		Intent prompt = shadowOf(settings).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());
		assertEquals(app.getPackageName(), prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		click(main.getView(), main.findPreference(MainPreferenceFragment.KEY_SYNC_NOW));
		Intent sync = shadowOf(app).getNextStartedService();
		while (sync != null && !SyncoService.class.getName().equals(sync.getComponent().getClassName())) {
			sync = shadowOf(app).getNextStartedService();
		}
		assertTrue(sync != null);

		// The avatar upload network chosen is the one the upload then waits for.
		Preference avatars = main.findPreference(app.getString(R.string.key_upload_avatars_type));
		click(main.getView(), avatars);
		choose(app.getString(R.string.upload_avatar_any_network));
		assertEquals(app.getString(R.string.upload_avatar_any_network), avatars.getSummary().toString());
		assertEquals(app.getString(R.string.upload_avatar_any_network), PreferencesActivity.getAvatarUploadType(app));

		// A contact upload brings its time into the summary.
		Preference syncNow = main.findPreference(MainPreferenceFragment.KEY_SYNC_NOW);
		assertEquals("", syncNow.getSummary().toString());
		Prefs.setLastContactsSync(app, System.currentTimeMillis());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.talvaren.client.CONTACT_UPLOAD"));
		idle();
		assertFalse(syncNow.getSummary().toString().isEmpty());
	}

	@Test
	public void messagingOptions() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle();
		MainPreferenceFragment main = (MainPreferenceFragment) current(settings);
		click(main.getView(), main.findPreference("key_sms_mms"));
		MessagingOptionsPreferenceFragment options = (MessagingOptionsPreferenceFragment) current(settings);
		Preference charset = options.findPreference(MessagingOptionsPreferenceFragment.KEY_SEND_CHARSET);
		assertEquals(app.getString(R.string.automatic), charset.getSummary().toString());
		assertEquals(1, Prefs.getSMSCharset(app));

		click(options.getView(), charset);
		choose(app.getString(R.string.gsm));
		assertEquals(app.getString(R.string.gsm), charset.getSummary().toString());
		assertEquals(2, Prefs.getSMSCharset(app));

		assertTrue(Prefs.getMMSAutodownloadEnabled(app));
		click(options.getView(), options.findPreference(MessagingOptionsPreferenceFragment.KEY_MMS_AUTO_RETRIEVE));
		assertFalse(Prefs.getMMSAutodownloadEnabled(app));

		click(options.getView(), options.findPreference(MessagingOptionsPreferenceFragment.KEY_PRIORITY_SENDING_METHOD));
		boolean shown = false;
		for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
			shown |= fragment instanceof MethodSelectionDialog;
		}
		assertTrue(shown);
	}

	@Test
	public void ringtonePickedIsTheOneStored() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle();
		MainPreferenceFragment main = (MainPreferenceFragment) current(settings);
		click(main.getView(), main.findPreference("screen_notification_settings"));
		NotificationsPreferenceFragment notifications = (NotificationsPreferenceFragment) current(settings);
		click(notifications.getView(), notifications.findPreference(Prefs.KEY_RINGTONE_SELECTED));

		// The system's picker answers the activity; the result reaches the preference.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7"));
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, picked);
		assertEquals("content://media/internal/audio/media/7", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(Prefs.KEY_RINGTONE_SELECTED, null));
	}

	@Test
	public void leavingReportsTheChoicesToAnalytics() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MessagingOptionsPreferenceFragment.KEY_SEND_CHARSET, "gsm")
				.putBoolean("allow_notifications", false).commit();
		Robolectric.buildActivity(PreferencesActivity.class).setup().pause();

		// The analytics stand-in logs each hit.
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GAv3");
		String hit = hits.get(hits.size() - 1).msg;
		assertTrue(hit, hit.contains("&ec=metrics") && hit.contains("&ea=settings"));
		assertTrue(hit, hit.contains("&cd5=GSM") && hit.contains("&cd2=Notifications off"));
	}

	/** Picks the entry of the list dialog on screen. */
	private static void choose(String entry) {
		AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int i = 0; i < choices.getListView().getCount(); i++) {
			if (entry.equals(choices.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(choices).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(entry);
	}

	private static Fragment current(PreferencesActivity settings) {
		return settings.getSupportFragmentManager().findFragmentById(R.id.preferences_holder);
	}

	/** Taps the preference's row in the screen's list. */
	private static void click(android.view.View screen, Preference preference) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError(preference.getKey());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
