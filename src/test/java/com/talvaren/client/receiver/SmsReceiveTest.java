package com.talvaren.client.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import com.talvaren.client.Prefs;
import com.talvaren.client.connect.sync.SyncListener;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.qreply.entity.QuickReplyMessage;
import com.talvaren.client.qreply.ui.QuickReply;
import com.talvaren.client.service.MessagingService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.telephony.TelephonyWrapper.Sms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Collections;

/**
 * Receiving an SMS as the default SMS app: SMS_DELIVER through SMSReceiver and
 * MessagingService to the inbox, the conversation list, the notification, quick reply and the
 * next sync; and only while the app is the default.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {
    private static final String SENDER = "+306912345678";
    private static final String[] ROW = { Sms.ADDRESS, Sms.BODY, Sms.THREAD_ID, Sms.READ };

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Incoming.setUp(app);
    }

    private Cursor inbox() {
        return app.getContentResolver().query(Sms.Inbox.CONTENT_URI, ROW, null, null, "_id");
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(100);
    }

    @Test
    public void deliveredSmsIsStoredNotifiedOfferedForQuickReplyAndSynced() throws Exception {
        Prefs.saveUserInfo(app, "7", "session0123456789abc", "+306900000000");
        long before = System.currentTimeMillis();
        Intent quickReply = Incoming.deliver(app, Incoming.pdu(SENDER, "Dinner at eight?"));

        Cursor c = inbox();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(SENDER, c.getString(0));
        assertEquals("Dinner at eight?", c.getString(1));
        long thread = c.getLong(2);
        assertEquals(0, c.getInt(3));
        c.close();
        assertEquals(TelephonyWrapper.Threads.getOrCreateThreadId(app, Collections.singleton(SENDER)), thread);
        assertNotNull(ConversationsManager.getInstance().getDiskConversationContainer(thread));

        Notification n = notification();
        assertEquals("Dinner at eight?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, n.number);

        assertEquals(QuickReply.class.getName(), quickReply.getComponent().getClassName());
        QuickReplyMessage shown = quickReply.getParcelableExtra(QuickReply.EXTRA_INCOMING_MESSAGE);
        assertEquals(SENDER, shown.getAddress());
        assertEquals("Dinner at eight?", shown.getBody());

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm sync = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (SyncListener.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                sync = alarm;
            }
        }
        assertTrue(sync.getTriggerAtMs() >= before + 2000);
    }

    /** A pdu whose protocol identifier asks to replace the last message of its kind (type 1). */
    private static byte[] replacing(String from, String body) {
        byte[] pdu = Incoming.pdu(from, body);
        pdu[4 + (pdu[2] + 1) / 2] = 0x41;
        return pdu;
    }

    private String bodies() {
        StringBuilder all = new StringBuilder();
        Cursor c = inbox();
        while (c.moveToNext()) {
            all.append(c.getString(1)).append('|');
        }
        c.close();
        return all.toString();
    }

    @Test
    public void onlyTheDefaultAppStoresPartsJoinedAndReplaced() throws Exception {
        // Another app is the default: SMS_DELIVER is not for this one, and SMS_RECEIVED leaves the
        // message to the default app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        assertNull(Incoming.deliver(app, Incoming.pdu(SENDER, "Not ours")));
        app.sendBroadcast(Incoming.broadcast(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, Incoming.pdu(SENDER, "Not ours")));
        Incoming.idle(0);
        Incoming.run(MessagingService.class, Incoming.started(app, MessagingService.class));
        assertEquals("", bodies());
        assertNull(notification());

        // The default again, with no user logged in: stored and notified, no quick reply.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        assertNull(Incoming.deliver(app, Incoming.pdu(SENDER, "First part, "), Incoming.pdu(SENDER, "second part")));
        assertEquals("First part, second part|", bodies());
        assertNotNull(notification());

        // A replace message overwrites the last one of its kind from the same sender only.
        Incoming.deliver(app, replacing(SENDER, "Balance 10"));
        Incoming.deliver(app, replacing("+306955555555", "Other 1"));
        Incoming.deliver(app, replacing(SENDER, "Balance 7"));
        assertEquals("First part, second part|Balance 7|Other 1|", bodies());
    }
}
