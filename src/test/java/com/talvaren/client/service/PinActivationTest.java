package com.talvaren.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.provider.Telephony;
import android.view.View;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.qreply.entity.QuickReplyMessage;
import com.talvaren.client.qreply.ui.QuickReply;
import com.talvaren.client.receiver.Incoming;
import com.talvaren.client.telephony.TelephonyWrapper.Sms;
import com.talvaren.client.ui.activity.PinActivationScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/**
 * PIN pickup from SMS: an incoming SMS reaches PinActivationReceiver, PinActivationService
 * finds the newest 4-5 digit PIN of the last five minutes, stores it and shows it in quick reply,
 * whose OK opens PIN activation.
 */
@RunWith(RobolectricTestRunner.class)
public class PinActivationTest {
    private static final String FROM = "+302100000000";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Incoming.setUp(app);
    }

    /** The platform's SMS_RECEIVED, to every app, and the PIN search it starts. */
    private Intent smsReceived(String body) throws Exception {
        app.sendBroadcast(Incoming.broadcast(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, Incoming.pdu(FROM, body)));
        Incoming.idle(0);
        Incoming.run(PinActivationService.class, Incoming.started(app, PinActivationService.class));
        return shadowOf(app).getNextStartedActivity();
    }

    /** An SMS the default SMS app stored this many minutes ago. */
    private void stored(String body, int minutesAgo) {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, FROM);
        values.put(Sms.BODY, body);
        values.put(Sms.DATE, System.currentTimeMillis() - minutesAgo * 60000L);
        app.getContentResolver().insert(Sms.Inbox.CONTENT_URI, values);
    }

    private int read(String body) {
        Cursor c = app.getContentResolver().query(Sms.CONTENT_URI, new String[] { Sms.READ },
                Sms.BODY + " = ?", new String[] { body }, null);
        c.moveToFirst();
        int read = c.getInt(0);
        c.close();
        return read;
    }

    /** The intent as the started activity gets it: written to a parcel and read back. */
    private Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(app.getClassLoader());
        return copy;
    }

    @Test
    public void pinSmsShowsQuickReplyWhoseOkOpensActivation() throws Exception {
        // As the default SMS app, the app stores the SMS first, then every app hears of it.
        Incoming.deliver(app, Incoming.pdu(FROM, "Your activation code is 48213"));
        Intent shown = smsReceived("Your activation code is 48213");

        assertEquals("48213", Prefs.getRequestedPin(app));
        assertEquals(1, read("Your activation code is 48213"));
        QuickReply quickReply = Robolectric.buildActivity(QuickReply.class, delivered(shown)).setup().get();
        View ok = quickReply.findViewById(R.id.quickreply_ok_button);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals(View.GONE, quickReply.findViewById(R.id.replybar_main).getVisibility());

        ok.performClick();
        assertEquals(PinActivationScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(quickReply.isFinishing());
    }

    @Test
    public void newestFreshPinNotYetTakenIsShown() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        stored("Old 7777", 10);
        stored("Ref 123456 or 123", 3);
        stored("Your codes 1111\nand 2222\nbye", 2);
        stored("Your code is 48213", 0);

        QuickReplyMessage shown = smsReceived("Your code is 48213").getParcelableExtra(QuickReply.EXTRA_INCOMING_MESSAGE);
        assertEquals("Your code is 48213", shown.getBody());
        assertEquals("48213", Prefs.getRequestedPin(app));
        // Another app is the default SMS app: its messages stay unread.
        assertEquals(0, read("Your code is 48213"));

        // A PIN already taken is passed over for the next one back: the last on its message.
        shown = smsReceived("Hello").getParcelableExtra(QuickReply.EXTRA_INCOMING_MESSAGE);
        assertEquals("2222", Prefs.getRequestedPin(app));
        assertEquals("Your codes 1111\nand 2222\nbye", shown.getBody());

        // Neither six nor three digits make a PIN, and older than five minutes is too late.
        app.getContentResolver().delete(Sms.CONTENT_URI, Sms.BODY + " LIKE ?", new String[] { "%code%" });
        assertNull(smsReceived("Hello again"));
        assertEquals("2222", Prefs.getRequestedPin(app));
    }
}
