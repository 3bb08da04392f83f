package com.talvaren.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.sync.SyncListener;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.host.Backend;
import com.talvaren.host.Host;
import com.talvaren.host.HostApp;
import com.talvaren.host.SoapServer.Xml;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * B1: the sync alarm starts SyncoService, which sends this phone's messages to the backend and
 * keeps the web messages it answers with, then tells the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class SyncTest {
    private static final String ME = "306912345678", FRIEND = "306900000002";

    private Host host;
    private Application app;

    @Before
    public void setUp() {
        // The app's database as a new process opens it, not the one an earlier test left open.
        ReflectionHelpers.setStaticField(HolaDBHelper.class, "sInstance", null);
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
        friendSends("Hello from the web");
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        host.run(100);
        ContentValues sms = new ContentValues();
        sms.put(TelephonyWrapper.Sms.ADDRESS, "+" + FRIEND);
        sms.put(TelephonyWrapper.Sms.BODY, "Sent by SIM");
        sms.put(TelephonyWrapper.Sms.TYPE, TelephonyWrapper.Sms.MESSAGE_TYPE_SENT);
        sms.put(TelephonyWrapper.Sms.DATE, System.currentTimeMillis() - 60000);
        sms.put(TelephonyWrapper.Sms.READ, 1);
        app.getContentResolver().insert(TelephonyWrapper.Sms.CONTENT_URI, sms);
        final List<String> actions = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SyncoService.Intents.ACTION_WEB_MESSAGES_UPDATED);
        filter.addAction(SyncoService.Intents.ACTION_SYNC_SERVICE_STATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction() + intent.getIntExtra(SyncoService.Intents.EXTRA_SERVICE_STATE, -1));
            }
        }, filter);

        syncAlarm().operation.send();
        for (int i = 0; i < 100 && !actions.contains(SyncoService.Intents.ACTION_SYNC_SERVICE_STATE
                + SyncoService.Intents.STATE_SERVICE_STOPPED); i++) {
            host.run(100);
        }

        // Downlink, uplink, then a normal pass that has nothing left to send.
        assertEquals(SyncoService.SYNC_PHASE_NORMAL, SyncoService.getSyncPhase(app));
        assertTrue(actions.contains(SyncoService.Intents.ACTION_WEB_MESSAGES_UPDATED + "-1"));

        Cursor c = HolaDBHelper.getHelper(app).getDB().rawQuery("SELECT text, address_from FROM web_smss", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Hello from the web", c.getString(0));
        c.close();
        // The server took the SIM message and its id is kept with the phone's.
        c = HolaDBHelper.getHelper(app).getDB().rawQuery("SELECT server_sms_id FROM synced_sms", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertTrue(c.getLong(0) > 0);
        c.close();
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

    /** The friend sends a free message to this account from the friend's own phone. */
    private void friendSends(String text) {
        Backend backend = host.soap.backend;
        Xml login = new Xml("request").add("function", "login")
                .add(new Xml("data").add("username", FRIEND).add("password", "secret2"));
        String session = backend.execute(login).child("data").get("session_id");
        backend.execute(new Xml("request").add("function", "send_sms")
                .add(new Xml("auth").add("sessionid", session))
                .add(new Xml("data").add("free", "true").add("text", text)
                        .add(new Xml("receivers").add("receiver", "+" + ME))));
    }
}
