package com.talvaren.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talvaren.client.FreshApp;
import com.talvaren.client.Prefs;
import com.talvaren.client.VersionCodes;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.activity.TwoBaseUpgradeActivity;
import com.talvaren.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The two-base upgrade screen runs UpgradeService, which removes the messages that other
 * devices had copied into this phone's store, drops their relations and starts a fresh sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class TwoBaseUpgradeTest {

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
    public void upgradeRemovesOtherDevicesMessagesAndSyncsAgain() throws Throwable {
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        long mine = Prefs.getDeviceID(app);
        Uri own = sms("Typed on this phone");
        Uri copied = sms("Typed on the tablet");
        // The relations the one-base version kept.
        SQLiteDatabase db = HolaDBHelper.getHelper(app).getDB();
        db.execSQL("CREATE TABLE idRelations (_id INTEGER PRIMARY KEY, deviceID INTEGER, ownerID INTEGER,"
                + " threadID INTEGER)");
        db.execSQL("INSERT INTO idRelations (deviceID, ownerID, threadID) VALUES (?, ?, 1), (?, ?, 1)",
                new Object[] { ContentUris.parseId(own), mine, ContentUris.parseId(copied), mine + 1 });

        // MainActivity opens the upgrade screen so.
        Intent upgrade = new Intent(app, TwoBaseUpgradeActivity.class)
                .putExtra(TwoBaseUpgradeActivity.EXTRA_VERSION_TO_UPGRADE_TO, VersionCodes.TWO_DB);
        TwoBaseUpgradeActivity screen = Robolectric.buildActivity(TwoBaseUpgradeActivity.class, upgrade)
                .setup().get();
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            host.run(100);
        }

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(TwoBaseUpgradeActivity.shouldUpgrade(app));
        assertEquals(1, count(own));
        assertEquals(0, count(copied));
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'idRelations'", null);
        assertEquals(0, tables.getCount());
        tables.close();
        // The sync it starts goes through its phases again.
        for (int i = 0; i < 100 && SyncoService.getSyncPhase(app) != SyncoService.SYNC_PHASE_NORMAL; i++) {
            host.run(100);
        }
        assertEquals(SyncoService.SYNC_PHASE_NORMAL, SyncoService.getSyncPhase(app));
    }

    private Uri sms(String body) {
        ContentValues values = new ContentValues();
        values.put(TelephonyWrapper.Sms.ADDRESS, "+306900000002");
        values.put(TelephonyWrapper.Sms.BODY, body);
        values.put(TelephonyWrapper.Sms.TYPE, TelephonyWrapper.Sms.MESSAGE_TYPE_SENT);
        values.put(TelephonyWrapper.Sms.DATE, System.currentTimeMillis());
        return app.getContentResolver().insert(TelephonyWrapper.Sms.CONTENT_URI, values);
    }

    private int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
