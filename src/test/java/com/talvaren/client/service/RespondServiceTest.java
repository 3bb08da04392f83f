package com.talvaren.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.talvaren.client.receiver.Incoming;
import com.talvaren.client.telephony.TelephonyWrapper.Sms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Respond via message: the phone app's quick response to a call, RESPOND_VIA_MESSAGE with an
 * smsto: address, goes out through the SIM, only while this is the default SMS app.
 */
@RunWith(RobolectricTestRunner.class)
public class RespondServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Incoming.setUp(app);
    }

    private static Intent respond(String text) {
        return new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:+306912345678"))
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void responseGoesOutThroughTheSimOnlyAsTheDefaultApp() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        Incoming.run(RespondService.class, respond("Can't talk now"));
        assertNull(sms.getLastSentTextMessageParams());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Intent response = respond("Can't talk now, call you later");
        assertEquals(RespondService.class.getName(),
                app.getPackageManager().resolveService(response, 0).serviceInfo.name);
        Incoming.run(RespondService.class, response);
        assertEquals("+306912345678", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Can't talk now, call you later", sms.getLastSentTextMessageParams().getText());
        Cursor c = app.getContentResolver().query(Sms.CONTENT_URI, new String[] { Sms.ADDRESS, Sms.BODY, Sms.TYPE },
                null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("+306912345678", c.getString(0));
        assertEquals("Can't talk now, call you later", c.getString(1));
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX, c.getInt(2));
        c.close();
    }
}
