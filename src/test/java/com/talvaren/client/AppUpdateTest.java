package com.talvaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.talvaren.client.connect.mqtt.MqttManager;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.service.ContactUploadService;
import com.talvaren.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashSet;

/**
 * The first start after an update from version 11 runs the update steps for the versions in
 * between, and the first use of the database brings its tables to the two-base schema.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppUpdateTest.OldInstall.class)
public class AppUpdateTest {

    /** The phone with the app's data as version 11 left it, when the updated app starts. */
    public static class OldInstall extends FreshApp {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt(App.KEY_CURRENTVERSIONCODE, 11)
                    .putString("default_sending_method", "hola_free").commit();
            getSharedPreferences(Prefs.USER_PREFERENCES, MODE_PRIVATE).edit()
                    .putString(Prefs.USER_ID, "1").putString("SESSION_ID", "0123456789abcdef0123")
                    .putString("ADDRESS", "306912345678").commit();
            MqttManager.saveTopics(this, Collections.singleton("presence/306900000002/online"));
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(HolaDBHelper.DATABASE_NAME), null);
            db.execSQL("CREATE TABLE scheduled (_id INTEGER PRIMARY KEY, address TEXT, date_to_send INTEGER,"
                    + " text TEXT)");
            db.execSQL("INSERT INTO scheduled (address, text) VALUES ('+306900000002', 'Old')");
            db.execSQL("CREATE TABLE scheduledHolders (_id INTEGER PRIMARY KEY, session_id INTEGER)");
            db.execSQL("CREATE TABLE avatarPixels (_id INTEGER PRIMARY KEY, pixels TEXT)");
            db.execSQL("CREATE TABLE remote_server_ids (_id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE idRelations (_id INTEGER PRIMARY KEY, deviceID INTEGER, ownerID INTEGER,"
                    + " threadID INTEGER)");
            db.setVersion(7);
            db.close();
            super.onCreate();
        }
    }

    /** The app's database as a newer version of the app left it, before this one starts. */
    public static class NewerData extends FreshApp {
        @Override
        public void onCreate() {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(HolaDBHelper.DATABASE_NAME), null);
            db.execSQL("CREATE TABLE synced_sms (device_sms_id INTEGER PRIMARY KEY, server_sms_id INTEGER)");
            db.execSQL("CREATE TABLE web_threads (web_thread_id INTEGER PRIMARY KEY, addresses TEXT)");
            db.execSQL("CREATE TABLE web_smss (sms_id INTEGER PRIMARY KEY, text TEXT)");
            db.execSQL("INSERT INTO web_smss (sms_id, text) VALUES (5, 'From the newer version')");
            db.setVersion(HolaDBHelper.DATABASE_VERSION + 1);
            db.close();
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        Host.get().stop();
    }

    @Test
    public void updateStepsAndDatabaseUpgrade() {
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(19, Prefs.getSavedVersionCode(app));
        assertTrue(App.isLoggedIn());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("default_sending_method"));
        // The MQTT version asks the server which contacts use the app.
        boolean checkNumbers = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            checkNumbers |= ContactUploadService.class.getName().equals(i.getComponent().getClassName())
                    && i.getIntExtra(ContactUploadService.EXTRAS_UPLOAD_TYPE, -1)
                            == ContactUploadService.UPLOADTYPE_CHECKNUMBERS;
        }
        assertTrue(checkNumbers);
        // The two-base version keeps the address under its new key.
        assertEquals("306912345678", Prefs.getUserAddress(app));
        // The last-seen version starts the subscriptions over.
        assertEquals(new HashSet<String>(), MqttManager.getTopics(app));

        SQLiteDatabase db = HolaDBHelper.getHelper(app).getDB();
        assertEquals(HolaDBHelper.DATABASE_VERSION, db.getVersion());
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('synced_sms',"
                + " 'web_smss', 'web_threads', 'idRelations', 'scheduledHolders')", null);
        // The relations stay for the two-base upgrade.
        assertEquals(4, c.getCount());
        c.close();
        c = db.rawQuery("SELECT session_id FROM scheduled", null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    @Config(application = NewerData.class)
    public void databaseOfANewerVersionStartsOver() {
        SQLiteDatabase db = HolaDBHelper.getHelper(RuntimeEnvironment.getApplication()).getDB();
        assertEquals(HolaDBHelper.DATABASE_VERSION, db.getVersion());
        Cursor c = db.rawQuery("SELECT sms_id, device_id FROM web_smss", null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
