package com.talvaren.client;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.talvaren.client.ui.fragment.preference.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * P4, analytics: leaving the settings reports the user's choices as custom dimensions to the
 * analytics stand-in, which logs each hit.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void settingsChoicesAreReported() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sms_send_charsets", "gsm").putBoolean("allow_notifications", false).commit();
		Robolectric.buildActivity(PreferencesActivity.class).setup().pause();

		String hit = lastHit();
		assertTrue(hit, hit.contains("&ec=metrics") && hit.contains("&ea=settings"));
		assertTrue(hit, hit.contains("&cd5=GSM") && hit.contains("&cd2=Notifications off"));
	}

	private static String lastHit() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GAv3");
		return logs.get(logs.size() - 1).msg;
	}
}
