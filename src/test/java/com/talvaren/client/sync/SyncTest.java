package com.talvaren.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.talvaren.client.FreshApp;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.sync.SyncListener;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.host.Backend;
import com.talvaren.host.Host;
import com.talvaren.host.SoapServer.Xml;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sync alarm starts SyncoService, which sends this phone's messages to the backend and
 * keeps the web messages it answers with, then tells the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class SyncTest {
    private static final String ME = "306912345678", FRIEND = "306900000002";

    private Host host;
    private Application app;

    @Before
    public void setUp() {
        host = Host.get();
        app = RuntimeEnvironment.getApplication();
        host.soap.backend.addAccount(ME, "secret1");
        host.soap.backend.addAccount(FRIEND, "secret2");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void alarmSyncUploadsPhoneMessagesAndKeepsWebOnes() throws Throwable {
        session(FRIEND, "secret2", "+" + ME, "Hello from the web", 0);
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        host.run(100);
        phoneMessage("Sent by SIM", TelephonyWrapper.Sms.MESSAGE_TYPE_SENT);

        List<String> actions = sync(new Runnable() {
            @Override
            public void run() {
                try {
                    syncAlarm().operation.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        });

        // Downlink, uplink, then a normal pass that has nothing left to send.
        assertEquals(SyncoService.SYNC_PHASE_NORMAL, SyncoService.getSyncPhase(app));
        assertTrue(actions.contains(SyncoService.Intents.ACTION_WEB_MESSAGES_UPDATED));
        assertEquals("Hello from the web", query("SELECT text FROM web_smss"));
        // The server took the SIM message and its id is kept with the phone's.
        assertTrue(Long.parseLong(query("SELECT server_sms_id FROM synced_sms")) > 0);
    }

    @Test
    public void deletionsGoBothWaysAndScheduledMessagesReachThePhone() throws Throwable {
        session(FRIEND, "secret2", "+" + ME, "Hello from the web", 0);
        Uri simMessage = phoneMessage("Sent by SIM", TelephonyWrapper.Sms.MESSAGE_TYPE_SENT);
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        sync(pullToRefresh);
        String webId = query("SELECT sms_id FROM web_smss");
        String simId = query("SELECT server_sms_id FROM synced_sms");

        // The phone's copy is deleted on the phone.
        app.getContentResolver().delete(simMessage, null, null);

        // On the web, the user deletes the message and schedules one for tomorrow.
        Backend backend = host.soap.backend;
        String web = session(ME, "secret1", "+" + FRIEND, "Happy birthday",
                System.currentTimeMillis() / 1000 + 86400);
        backend.execute(new Xml("request").add("function", "sync").add(new Xml("auth").add("sessionid", web))
                .add(new Xml("data").add(new Xml("deleted_ids").add("id", webId))));
        List<String> actions = sync(pullToRefresh);
        assertEquals(null, query("SELECT sms_id FROM web_smss"));
        assertTrue(actions.contains(SyncoService.Intents.ACTION_WEB_MESSAGES_UPDATED));
        assertTrue(actions.contains(SyncoService.Intents.ACTION_SCHEDULED_UPDATED));
        assertEquals("Happy birthday", query("SELECT text FROM scheduled WHERE address = '+" + FRIEND + "'"));
        Xml changes = backend.execute(new Xml("request").add("function", "sync")
                .add(new Xml("auth").add("sessionid", web)).add(new Xml("data").add("from_time", 0)));
        List<String> deleted = new ArrayList<String>();
        for (Xml id : changes.child("data").list("deleted_smss")) {
            deleted.add(id.text);
        }
        assertEquals(Arrays.asList(webId, simId), deleted);
        assertEquals(null, query("SELECT server_sms_id FROM synced_sms"));

        // Cancelled on the web, it leaves the phone too.
        backend.execute(new Xml("request").add("function", "delete_scheduled_sms")
                .add(new Xml("auth").add("sessionid", web))
                .add(new Xml("data").add(new Xml("ids").add("id", query("SELECT _id FROM scheduled")))));
        actions = sync(pullToRefresh);
        assertEquals(null, query("SELECT _id FROM scheduled"));
        assertTrue(actions.contains(SyncoService.Intents.ACTION_SCHEDULED_UPDATED));
    }

    @Test
    public void phoneMessagesTheServerHasAlreadyAreMatchedNotDoubled() throws Throwable {
        // Sent before the app was installed again; the earlier install had uploaded it.
        long date = System.currentTimeMillis() / 1000 * 1000 - 3600000;
        ContentValues sms = new ContentValues();
        sms.put(TelephonyWrapper.Sms.ADDRESS, "+" + FRIEND);
        sms.put(TelephonyWrapper.Sms.BODY, "Seen before");
        sms.put(TelephonyWrapper.Sms.TYPE, TelephonyWrapper.Sms.MESSAGE_TYPE_SENT);
        sms.put(TelephonyWrapper.Sms.DATE, date);
        sms.put(TelephonyWrapper.Sms.READ, 1);
        long deviceId = ContentUris.parseId(app.getContentResolver().insert(TelephonyWrapper.Sms.CONTENT_URI, sms));
        String earlier = session(ME, "secret1", null, null, 0);
        host.soap.backend.execute(new Xml("request").add("function", "sync")
                .add(new Xml("auth").add("sessionid", earlier))
                .add(new Xml("data").add(new Xml("smss").add(new Xml("sms").add("device_sms_id", 99)
                        .add("sms_type_id", 2).add("from", "+" + ME).add("to", "+" + FRIEND)
                        .add("text", "Seen before").add("msts", date / 1000).add("read", 1)))));

        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        sync(pullToRefresh);

        assertEquals(null, query("SELECT sms_id FROM web_smss"));
        assertEquals(String.valueOf(deviceId), query("SELECT device_sms_id FROM synced_sms"));
        // Nor did the phone send it again.
        Xml all = host.soap.backend.execute(new Xml("request").add("function", "sync")
                .add(new Xml("auth").add("sessionid", earlier)).add(new Xml("data").add("from_time", 0)));
        assertEquals(1, all.child("data").list("smss").size());
    }

    @Test
    public void messagesReadOnThePhoneOneByOneAreEachReadOnTheWeb() throws Throwable {
        Uri first = phoneMessage("First", TelephonyWrapper.Sms.MESSAGE_TYPE_INBOX);
        Uri second = phoneMessage("Second", TelephonyWrapper.Sms.MESSAGE_TYPE_INBOX);
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        sync(pullToRefresh);

        // The web opens both and leaves them unread; the phone hears of it.
        String web = session(ME, "secret1", null, null, 0);
        Xml unread = new Xml("smss");
        for (Uri message : Arrays.asList(first, second)) {
            unread.add(new Xml("sms").add("id", query("SELECT server_sms_id FROM synced_sms WHERE device_sms_id = "
                    + ContentUris.parseId(message))).add("read", 0));
        }
        Backend backend = host.soap.backend;
        backend.execute(new Xml("request").add("function", "sync").add(new Xml("auth").add("sessionid", web))
                .add(new Xml("data").add(unread)));
        sync(pullToRefresh);

        ContentValues read = new ContentValues();
        read.put(TelephonyWrapper.Sms.READ, 1);
        for (Uri message : Arrays.asList(first, second)) {
            app.getContentResolver().update(message, read, null, null);
            sync(pullToRefresh);
        }
        Xml all = backend.execute(new Xml("request").add("function", "sync")
                .add(new Xml("auth").add("sessionid", web)).add(new Xml("data").add("from_time", 0)));
        assertEquals(2, all.child("data").list("smss").size());
        for (Xml sms : all.child("data").list("smss")) {
            assertEquals(sms.get("text"), "1", sms.get("read"));
        }
    }

    /**
     * A message of this phone's SIM with the friend a minute ago: sent and read, or received and
     * unread.
     */
    private Uri phoneMessage(String text, int type) {
        ContentValues sms = new ContentValues();
        sms.put(TelephonyWrapper.Sms.ADDRESS, "+" + FRIEND);
        sms.put(TelephonyWrapper.Sms.BODY, text);
        sms.put(TelephonyWrapper.Sms.TYPE, type);
        sms.put(TelephonyWrapper.Sms.DATE, System.currentTimeMillis() - 60000);
        sms.put(TelephonyWrapper.Sms.READ, type == TelephonyWrapper.Sms.MESSAGE_TYPE_SENT ? 1 : 0);
        return app.getContentResolver().insert(TelephonyWrapper.Sms.CONTENT_URI, sms);
    }

    /** The inbox's pull to refresh. */
    private final Runnable pullToRefresh = new Runnable() {
        @Override
        public void run() {
            SyncoService.startSync(app, 3, true, "InboxListFragment - Pull-To-Refresh");
        }
    };

    /**
     * Starts a sync and lets the phone run until the service reports that it stopped; returns the
     * local broadcasts it sent, the sync states as ACTION_SYNC_SERVICE_STATE + state.
     */
    private List<String> sync(Runnable start) throws Exception {
        final List<String> actions = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SyncoService.Intents.ACTION_WEB_MESSAGES_UPDATED);
        filter.addAction(SyncoService.Intents.ACTION_SCHEDULED_UPDATED);
        filter.addAction(SyncoService.Intents.ACTION_SYNC_SERVICE_STATE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction() + (intent.hasExtra(SyncoService.Intents.EXTRA_SERVICE_STATE)
                        ? intent.getIntExtra(SyncoService.Intents.EXTRA_SERVICE_STATE, -1) : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        start.run();
        String stopped = SyncoService.Intents.ACTION_SYNC_SERVICE_STATE + SyncoService.Intents.STATE_SERVICE_STOPPED;
        for (int i = 0; i < 100 && !actions.contains(stopped); i++) {
            host.run(100);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertTrue(actions.contains(stopped));
        return actions;
    }

    /** The first column of the first row of a query on the app's database, null without rows. */
    private String query(String sql) {
        Cursor c = HolaDBHelper.getHelper(app).getDB().rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private ShadowAlarmManager.ScheduledAlarm syncAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(SyncListener.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Logs an account in on another device (the web) and sends a free message from there when
     * given one, at a time in seconds when not 0; returns the session.
     */
    private String session(String msisdn, String password, String to, String text, long at) {
        Backend backend = host.soap.backend;
        Xml login = new Xml("request").add("function", "login")
                .add(new Xml("data").add("username", msisdn).add("password", password));
        String session = backend.execute(login).child("data").get("session_id");
        if (text == null) {
            return session;
        }
        backend.execute(new Xml("request").add("function", "send_sms")
                .add(new Xml("auth").add("sessionid", session))
                .add(new Xml("data").add("free", "true").add("text", text).add("time", at == 0 ? null : at)
                        .add(new Xml("receivers").add("receiver", to))));
        return session;
    }
}
