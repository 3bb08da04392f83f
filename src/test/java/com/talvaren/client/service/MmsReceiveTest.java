package com.talvaren.client.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.widget.ListView;

import com.talvaren.client.R;
import com.talvaren.client.receiver.Incoming;
import com.talvaren.client.receiver.MMSReceiver;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.telephony.TelephonyWrapper.Mms;
import com.talvaren.client.transaction.TransactionService;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.util.DownloadManager;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.host.Mmsc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Receiving an MMS as the default SMS app: the WAP push through MMSReceiver and MessagingService,
 * the download by TransactionService from the MMSC stand-in, delivery reports.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsReceiveTest {
    private static final String SENDER = "+306912345678";
    private static final byte[] IMAGE = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, (byte) 0xFF, (byte) 0xD9 };

    private Application app;
    private Mmsc mmsc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Incoming.setUp(app);
        mmsc = new Mmsc();
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    /** Delivers a WAP push as the platform does and runs the service it starts. */
    private void push(byte[] pdu) throws Exception {
        Intent intent = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", pdu);
        new MMSReceiver().onReceive(app, intent);
        run(MessagingService.class, started(MessagingService.class));
    }

    /** The last start of a service of this type since the last call; others are passed over. */
    private Intent started(Class<?> type) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            if (type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** Runs an intent on a service's worker method, as its worker thread would. */
    private static void run(Class<? extends IntentService> type, Intent intent) throws Exception {
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    private Cursor mms(String... projection) {
        return app.getContentResolver().query(Mms.CONTENT_URI, projection, null, null, "_id");
    }

    @Test
    public void notificationIsStoredOnceAndDownloaded() throws Exception {
        String subject = "Holiday photos from the island, day one";
        byte[] notification = mmsc.put(SENDER, subject, "See you there", IMAGE);

        push(notification);
        Intent download = started(TransactionService.class);
        push(notification);
        assertNull(started(TransactionService.class));

        Cursor c = mms("_id", Mms.MESSAGE_TYPE);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Uri uri = Uri.parse(download.getStringExtra("uri"));
        assertEquals(c.getLong(0), Long.parseLong(uri.getLastPathSegment()));
        assertEquals(130, c.getInt(1));
        c.close();
        assertEquals(SENDER, MessagingUtils.getFrom(app, uri));

        run(TransactionService.class, download);

        c = app.getContentResolver().query(uri, new String[] {
                Mms.MESSAGE_TYPE, Mms.SUBJECT, Mms.THREAD_ID }, null, null, null);
        c.moveToFirst();
        assertEquals(132, c.getInt(0));
        assertEquals(subject, c.getString(1));
        assertEquals(TelephonyWrapper.Threads.getOrCreateThreadId(app, Collections.singleton(SENDER)),
                c.getLong(2));
        c.close();
        c = app.getContentResolver().query(Uri.withAppendedPath(uri, "part"), new String[] {
                "_id", Mms.Part.CONTENT_TYPE, Mms.Part.TEXT }, null, null, "_id");
        assertEquals(3, c.getCount());
        c.moveToPosition(1);
        assertEquals("text/plain", c.getString(1));
        assertEquals("See you there", c.getString(2));
        c.moveToNext();
        assertEquals("image/jpeg", c.getString(1));
        InputStream in = app.getContentResolver().openInputStream(
                Uri.parse("content://mms/part/" + c.getLong(0)));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            data.write(b);
        }
        in.close();
        c.close();
        assertArrayEquals(IMAGE, data.toByteArray());

        // The MMSC hears that the message was retrieved (M-NotifyResp.ind, status retrieved).
        byte[] resp = mmsc.getResponses().get(0);
        assertEquals(0x83, resp[1] & 0xFF);
        assertEquals(0x81, resp[resp.length - 1] & 0xFF);
    }

    @Test
    public void withoutAutoDownloadATapDownloadsAndAFailureIsMarked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_auto_retrieve", false).commit();
        push(mmsc.put(SENDER, "One", "first", IMAGE));
        Intent arrived = started(TransactionService.class);
        run(TransactionService.class, arrived);

        // Deferred: the row stays a notification, in its sender's thread, and the MMSC is told.
        Uri uri = Uri.parse(arrived.getStringExtra("uri"));
        Cursor c = app.getContentResolver().query(uri, new String[] {
                Mms.MESSAGE_TYPE, Mms.THREAD_ID }, null, null, null);
        c.moveToFirst();
        assertEquals(130, c.getInt(0));
        long thread = c.getLong(1);
        assertEquals(TelephonyWrapper.Threads.getOrCreateThreadId(app, Collections.singleton(SENDER)),
                thread);
        c.close();
        byte[] resp = mmsc.getResponses().get(0);
        assertEquals(0x83, resp[resp.length - 1] & 0xFF);

        // A tap on the message in its conversation downloads it and acknowledges it
        // (M-Acknowledge.ind).
        ListView list = (ListView) Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.getOpenIntent(app, thread)).setup().get().findViewById(R.id.conversation_list);
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.getChildAt(0).findViewById(R.id.background_target).performClick();
        Intent tap = started(TransactionService.class);
        assertEquals(136, DownloadManager.getInstance().getState(uri));
        run(TransactionService.class, tap);
        c = app.getContentResolver().query(uri, new String[] { Mms.MESSAGE_TYPE }, null, null, null);
        c.moveToFirst();
        assertEquals(132, c.getInt(0));
        c.close();
        assertEquals(0x85, mmsc.getResponses().get(1)[1] & 0xFF);
        assertEquals(128, DownloadManager.getInstance().getState(uri));

        // With the MMSC gone, a tap leaves the notification marked failed.
        push(mmsc.put(SENDER, "Two", "second", IMAGE));
        Intent second = started(TransactionService.class);
        mmsc.stop();
        Uri secondUri = Uri.parse(second.getStringExtra("uri"));
        run(TransactionService.class, tap.putExtra("uri", secondUri.toString()));
        assertEquals(135, DownloadManager.getInstance().getState(secondUri));
        c = app.getContentResolver().query(secondUri, new String[] { Mms.MESSAGE_TYPE }, null, null, null);
        c.moveToFirst();
        assertEquals(130, c.getInt(0));
        c.close();

        // The conversation opened again shows both messages, the failed one among them.
        list = (ListView) Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.getOpenIntent(app, thread)).setup().get().findViewById(R.id.conversation_list);
        for (int i = 0; i < 200 && list.getChildCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void deliveryReportJoinsTheSentMessageThreadAndUnreadablePushesAreDropped() throws Exception {
        long thread = TelephonyWrapper.Threads.getOrCreateThreadId(app, Collections.singleton(SENDER));
        ContentValues sent = new ContentValues();
        sent.put(Mms.MESSAGE_TYPE, 128);
        sent.put(Mms.MESSAGE_ID, "M-sent-1");
        sent.put(Mms.THREAD_ID, thread);
        app.getContentResolver().insert(Uri.parse("content://mms/sent"), sent);

        push(Mmsc.deliveryReport("M-sent-1", SENDER, 129));
        Cursor c = mms(Mms.MESSAGE_TYPE, Mms.THREAD_ID, Mms.STATUS);
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals(134, c.getInt(0));
        assertEquals(thread, c.getLong(1));
        assertEquals(129, c.getInt(2));
        c.close();

        // A report of no sent message, a cut-off notification and bytes that are no PDU.
        byte[] notification = mmsc.put(SENDER, "Cut", "off", IMAGE);
        push(Mmsc.deliveryReport("M-unknown", SENDER, 129));
        push(java.util.Arrays.copyOf(notification, notification.length - 10));
        push(new byte[] { 1, 2, 3 });
        c = mms("_id");
        assertEquals(2, c.getCount());
        c.close();
    }
}
