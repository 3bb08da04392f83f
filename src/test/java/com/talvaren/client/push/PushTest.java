package com.talvaren.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.talvaren.client.FreshApp;
import com.talvaren.client.connect.Connector;
import com.talvaren.host.Host;
import com.wellevik.gcm.ConfigMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * At its start the app registers for push and gives the push server its registration; after
 * login the backend's identifier for this device joins it, and a push with a title shows a
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class PushTest {

    private Host host;
    private Application app;

    @Before
    public void setUp() {
        host = Host.get();
        app = RuntimeEnvironment.getApplication();
        host.soap.backend.addAccount("306912345678", "secret1");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void registersThenGetsIdentifierAndShowsAPushWithATitle() throws Throwable {
        for (int i = 0; i < 100 && host.push.getRecipients().isEmpty(); i++) {
            host.run(100);
        }
        List<JSONObject> recipients = host.push.getRecipients();
        assertEquals(1, recipients.size());
        assertTrue(recipients.get(0).getString("token").length() > 0);
        assertEquals("", recipients.get(0).optString("identifier"));

        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        for (int i = 0; i < 100 && host.push.getRecipients().get(0).optString("identifier").isEmpty(); i++) {
            host.run(100);
        }
        recipients = host.push.getRecipients();
        assertEquals(1, recipients.size());
        String identifier = recipients.get(0).getString("identifier");
        assertTrue(identifier.length() > 0);

        Bundle push = new Bundle();
        push.putString(ConfigMessage.tag_title, "Credits");
        push.putString(ConfigMessage.tag_message, "Your credits were renewed");
        assertEquals(1, host.push.push(app, identifier, push));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = "new_message_from_mstat_service".hashCode();
        for (int i = 0; i < 100 && shadowOf(nm).getNotification("C2DM", id) == null; i++) {
            host.run(100);
        }
        Notification shown = shadowOf(nm).getNotification("C2DM", id);
        assertEquals("Credits", shadowOf(shown).getContentTitle());
        assertEquals("Your credits were renewed", shadowOf(shown).getContentText());
    }
}
