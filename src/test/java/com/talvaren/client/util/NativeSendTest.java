package com.talvaren.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;

import com.talvaren.client.receiver.Incoming;
import com.talvaren.client.telephony.TelephonyWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NativeSendTest {
    private static final String[] ROW = {
            TelephonyWrapper.Sms.TYPE, TelephonyWrapper.Sms.STATUS, TelephonyWrapper.Sms.READ,
            TelephonyWrapper.Sms.THREAD_ID
    };

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Incoming.setUp(RuntimeEnvironment.getApplication());
    }

    private long[] onlyRow() {
        Cursor c = context.getContentResolver().query(TelephonyWrapper.Sms.CONTENT_URI, ROW, null,
                null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long[] row = {
                c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)
        };
        c.close();
        return row;
    }

    @Test
    public void simSendStoresOutboxRowAndSentResultMovesItToSent() throws Exception {
        Native.saveAndSendMultiSMS(context, "5551234", "hello there");

        long thread = TelephonyWrapper.Threads.getOrCreateThreadId(context,
                new HashSet<String>(Collections.singleton("555-1234")));
        assertEquals(thread, onlyRow()[3]);
        assertEquals(TelephonyWrapper.Sms.MESSAGE_TYPE_OUTBOX, onlyRow()[0]);
        assertEquals(TelephonyWrapper.Sms.STATUS_PENDING, onlyRow()[1]);

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals("hello there", sent.getText());

        // The radio reports the part sent.
        sent.getSentIntent().send(context, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        long[] row = onlyRow();
        assertEquals(TelephonyWrapper.Sms.MESSAGE_TYPE_SENT, row[0]);
        assertEquals(TelephonyWrapper.Sms.STATUS_NONE, row[1]);
        assertEquals(1, row[2]);
        assertEquals(thread, row[3]);
    }

    @Test
    public void sameTextSentTwiceMovesEachRowByItsOwnResult() throws Exception {
        Native.saveAndSendMultiSMS(context, "5551234", "hello");
        Native.saveAndSendMultiSMS(context, "5551234", "hello");
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(context, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The second message is sent; the first still waits for its own result.
        Cursor c = context.getContentResolver().query(TelephonyWrapper.Sms.CONTENT_URI, ROW, null,
                null, "_id");
        c.moveToFirst();
        assertEquals(TelephonyWrapper.Sms.MESSAGE_TYPE_OUTBOX, c.getLong(0));
        c.moveToNext();
        assertEquals(TelephonyWrapper.Sms.MESSAGE_TYPE_SENT, c.getLong(0));
        c.close();
    }

    @Test
    public void sendFailureAndEmptyBodyLeaveAFailedUnreadRow() throws Exception {
        Native.saveAndSendMultiSMS(context, "5551234", "");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        long[] row = onlyRow();
        assertEquals(TelephonyWrapper.Sms.MESSAGE_TYPE_FAILED, row[0]);
        assertEquals(0, row[2]);

        context.getContentResolver().delete(TelephonyWrapper.Sms.CONTENT_URI, null, null);
        Native.saveAndSendMultiSMS(context, "5551234", "hello");
        PendingIntent sentIntent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
                .getSentIntent();
        sentIntent.send(context, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        shadowOf(Looper.getMainLooper()).idle();

        row = onlyRow();
        assertEquals(TelephonyWrapper.Sms.MESSAGE_TYPE_FAILED, row[0]);
        assertEquals(TelephonyWrapper.Sms.STATUS_FAILED, row[1]);
        assertEquals(0, row[2]);
    }
}
