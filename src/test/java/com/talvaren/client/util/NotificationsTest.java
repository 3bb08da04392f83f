package com.talvaren.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.talvaren.client.connect.MailBox;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.receiver.Incoming;
import com.talvaren.client.receiver.MMSReceiver;
import com.talvaren.client.service.MessagingService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.host.Mmsc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Notifications: incoming SMS grouped by sender at each privacy level, with the user's sound
 * and vibration, until read; a contact joining, until they leave; an incoming MMS.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String ANNA = "+306912345678";
    private static final String OTHER = "+306955555555";

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Incoming.setUp(app);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Phones.addContact(app, 1, "Anna", ANNA);
    }

    /** An SMS arrives a little after the one before. */
    private Notification receive(String from, String body) throws Exception {
        Thread.sleep(5);
        Incoming.deliver(app, Incoming.pdu(from, body));
        return shadowOf(manager).getNotification(100);
    }

    private static String text(Notification n, String key) {
        CharSequence text = n.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    private static String[] lines(Notification n) {
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] strings = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            strings[i] = lines[i].toString();
        }
        return strings;
    }

    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void incomingSmsAreGroupedBySenderUntilRead() throws Exception {
        Notification n = receive(ANNA, "Hi");
        assertEquals("Anna", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hi", text(n, Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals(ConversationActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("smsto:" + ANNA, opens(n).getDataString());

        n = receive(ANNA, "Are you there?");
        assertEquals("Anna", text(n, Notification.EXTRA_TITLE));
        assertEquals("2 new messages", text(n, Notification.EXTRA_TEXT));
        assertArrayEquals(new String[] { "Are you there?", "Hi" }, lines(n));

        n = receive(OTHER, "Meeting moved");
        assertEquals("3 new messages", text(n, Notification.EXTRA_TITLE));
        assertEquals(OTHER + ", Anna", text(n, Notification.EXTRA_TEXT));
        assertArrayEquals(new String[] { OTHER + " Meeting moved", "Anna Are you there?", "Anna Hi" }, lines(n));
        assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());

        // Who wrote, but not what; then nothing at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_DISPLAY_OPTIONS", "show_only_contact").commit();
        n = receive(OTHER, "Bring the slides");
        assertEquals("4 new messages", text(n, Notification.EXTRA_TITLE));
        assertEquals(OTHER + ", Anna", text(n, Notification.EXTRA_TEXT));
        assertNull(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_DISPLAY_OPTIONS", "hide_all").commit();
        n = receive(ANNA, "Secret");
        assertEquals("5 new messages", text(n, Notification.EXTRA_TITLE));
        assertNull(text(n, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());

        // Reading one conversation leaves the other's messages; reading both clears it.
        read(OTHER);
        assertEquals("3 new messages", text(shadowOf(manager).getNotification(100), Notification.EXTRA_TITLE));
        read(ANNA);
        assertNull(shadowOf(manager).getNotification(100));
    }

    private void read(String sender) {
        long thread = TelephonyWrapper.Threads.getOrCreateThreadId(app, Collections.singleton(sender));
        ConversationsManager.getInstance().getDiskConversationContainer(thread).getDiskConversations().get(0)
                .markAsRead(app);
    }

    @Test
    public void joiningContactIsAnnouncedUntilTheyLeave() {
        MailBox.onContactRegistered(app, ANNA);
        Notification n = shadowOf(manager).getNotification(ANNA.hashCode());
        assertEquals("Anna joined Talvaren", text(n, Notification.EXTRA_TITLE));
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals("smsto:" + ANNA, opens(n).getDataString());

        MailBox.onContactUnRegistered(app, ANNA);
        assertNull(shadowOf(manager).getNotification(ANNA.hashCode()));
    }

    @Test
    public void incomingMmsNamesSenderAndSubject() throws Exception {
        Mmsc mmsc = new Mmsc();
        try {
            Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                    .setType("application/vnd.wap.mms-message")
                    .putExtra("data", mmsc.put(ANNA, "Photos", "From the trip", new byte[] { 1, 2, 3 }));
            // (Robolectric hands the app's manifest receivers no typed broadcasts.)
            new MMSReceiver().onReceive(app, push);
            Incoming.run(MessagingService.class, Incoming.started(app, MessagingService.class));
        } finally {
            mmsc.stop();
        }
        Notification n = shadowOf(manager).getNotification(NotificationHandler.ID_INCOMING_MMS);
        assertEquals("Anna", text(n, Notification.EXTRA_TITLE));
        assertEquals("Photos", text(n, Notification.EXTRA_TEXT));
        assertEquals("smsto:" + ANNA, opens(n).getDataString());
    }
}
