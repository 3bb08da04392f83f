package com.talvaren.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.talvaren.client.connect.Connector;
import com.talvaren.host.Host;
import com.talvaren.host.HostApp;
import com.wellevik.gcm.ConfigApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * B3: at start the app registers with GCM and then at the push API, after login the backend's
 * identifier is uploaded, and a push with a title sent to that identifier becomes a notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PushTest {

	@After
	public void stopHost() {
		Host.get().stop();
	}

	@Test
	public void registersThenTitledPushToIdentifierIsNotified() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		Host host = Host.get();
		for (int i = 0; i < 100 && !HolaPush.getRegistered(app); i++) {
			host.run(100);
		}
		assertTrue(HolaPush.getRegistered(app));
		List<JSONObject> recipients = host.push.getRecipients();
		assertEquals(1, recipients.size());
		assertEquals(GCMRegistrar.getRegistrationId(app), recipients.get(0).getString("token"));

		host.soap.backend.addAccount("306912345678", "secret1");
		assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
		for (int i = 0; i < 100 && host.push.getRecipients().get(0).getString("identifier").isEmpty(); i++) {
			host.run(100);
		}
		String identifier = host.push.getRecipients().get(0).getString("identifier");
		assertFalse(identifier.isEmpty());
		assertEquals(ConfigApp.getIdentifier(app), identifier);

		Bundle extras = new Bundle();
		extras.putString("pma_title", "Weekend offer");
		extras.putString("pma_message", "Free messages all weekend");
		assertEquals(1, host.push.push(app, identifier, extras));
		// The library posts each push under one tag and id, replacing the last.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = null;
		for (int i = 0; i < 100 && (shown = shadowOf(nm).getNotification("C2DM", "new_message_from_mstat_service".hashCode())) == null; i++) {
			host.run(100);
		}
		assertEquals("Weekend offer", shadowOf(shown).getContentTitle());
		assertEquals("Free messages all weekend", shadowOf(shown).getContentText());
	}
}
