package com.talvaren.client.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.talvaren.client.connect.Connector;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.host.Host;
import com.talvaren.host.SoapServer.Xml;

import java.util.concurrent.Callable;

/**
 * The messaging tests' setup on the host: this phone's account logged in, a friend's account,
 * and the backend as the accounts' other phones and web pages use it.
 */
public final class Phones {

    public static final String ME = "306912345678", FRIEND = "306933333333";
    public static final String PASSWORD = "secret1";

    private Phones() {
    }

    /** Makes both accounts and logs this phone in; the services the login started run. */
    public static void logIn(Application app, Host host) throws Throwable {
        host.soap.backend.addAccount(ME, PASSWORD);
        host.soap.backend.addAccount(FRIEND, PASSWORD);
        assertTrue(Connector.logIn(app, new String[] { "30", ME.substring(2) }, PASSWORD));
        host.run(50);
    }

    /**
     * Another phone of an account sends a message through the backend: free and now (at 0), or
     * paid and scheduled for the time given.
     */
    public static long sendFrom(Host host, String msisdn, String to, String text, long at) {
        Xml login = new Xml("request").add("function", "login")
                .add(new Xml("data").add("username", msisdn).add("password", PASSWORD))
                .add(new Xml("device_info").add("device_identifier", "other-" + msisdn));
        String session = host.soap.backend.execute(login).child("data").get("session_id");
        Xml data = new Xml("data").add("free", at == 0).add("text", text).add("charset", "GSM")
                .add(new Xml("receivers").add("receiver", to));
        if (at != 0) {
            data.add("time", at / 1000.0);
        }
        Xml sent = host.soap.backend.execute(new Xml("request").add("function", "send_sms")
                .add(new Xml("auth").add("sessionid", session)).add(data));
        return Long.parseLong(sent.child("data").get("sms_session_id"));
    }

    /** A contact with one mobile number in the phone's contacts. */
    public static void addContact(Application app, long id, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, id);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Becomes true once the app has started an activity of the class; the activities it started
     * before are passed over.
     */
    public static Callable<Boolean> starts(final Application app, final Class<?> activity) {
        return new Callable<Boolean>() {
            private boolean started;

            public Boolean call() {
                for (Intent next; !started && (next = shadowOf(app).getNextStartedActivity()) != null;) {
                    started = activity.getName().equals(next.getComponent().getClassName());
                }
                return started;
            }
        };
    }

    /**
     * Lets a sync that is still running end (at most 10 s), so that its thread leaves no state
     * behind for the next test, and stops the host.
     */
    public static void stop(Host host) throws InterruptedException {
        for (int i = 0; i < 200 && SyncoService.isServiceWorking(); i++) {
            host.run(50);
        }
        host.stop();
    }

    /** Runs the phone until the condition holds, for at most 10 s. */
    public static void waitFor(Host host, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call()
                && System.currentTimeMillis() < end;) {
            host.run(50);
        }
        assertTrue(condition.call());
    }
}
