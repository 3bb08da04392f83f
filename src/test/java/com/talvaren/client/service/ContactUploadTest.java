package com.talvaren.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.talvaren.client.FreshApp;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.mqtt.MqttManager;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Utils;
import com.talvaren.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * The login uploads the phone's contacts and keeps the numbers the backend knows as app users;
 * a check of the numbers later finds a contact who joined since.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class ContactUploadTest {
    private static final String ME = "306912345678", FRIEND = "306900000002", LATER = "306900000003";

    private Host host;
    private Application app;

    @Before
    public void setUp() {
        host = Host.get();
        app = RuntimeEnvironment.getApplication();
        host.soap.backend.addAccount(ME, "secret1");
        host.soap.backend.addAccount(FRIEND, "secret2");
        addContact(1, "Friend", "+" + FRIEND);
        // Written as a national number, in the account's country.
        addContact(2, "Later", "69 0000 0003");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loginUploadsContactsAndACheckFindsNewUsers() throws Throwable {
        final RegisteredNumbersCache cache = RegisteredNumbersCache.getInstance();
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check below starts only once the login's upload has stopped.
                return cache.isRegistered("+" + FRIEND)
                        && !Utils.isServiceRunning(app, ContactUploadService.class);
            }
        });
        assertFalse(cache.isRegistered("69 0000 0003"));
        assertTrue(MqttManager.getNumbers(app).contains(FRIEND));

        host.soap.backend.addAccount(LATER, "secret3");
        ContactUploadService.uploadNow(app, ContactUploadService.UPLOADTYPE_CHECKNUMBERS, false);
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isRegistered("69 0000 0003");
            }
        });
        assertTrue(cache.isRegistered("+" + FRIEND));
        assertTrue(MqttManager.getNumbers(app).contains(LATER));
    }

    @Test
    public void contactsOfOneNameAreUploadedOnceEach() throws Throwable {
        // Another contact named Friend, and a second number of the first one, stored after it.
        addContact(3, "Friend", "+306900000004");
        addContact(1, "Friend", "+306900000005");
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !HolaUtils.getPreviousContacts(app).isEmpty();
            }
        });
        assertEquals(3, HolaUtils.getPreviousContacts(app).size());
    }

    private void addContact(long id, String name, String number) {
        ContentValues phone = new ContentValues();
        phone.put(Data.CONTACT_ID, id);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Data.DISPLAY_NAME, name);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Data.CONTENT_URI, phone);
    }

    /** Lets the phone run until the condition holds, at most ten seconds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            host.run(100);
        }
        assertTrue(condition.call());
    }
}
