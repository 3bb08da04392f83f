package com.talvaren.client.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.data.RecipientIdCache;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.host.TelephonyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TelephonyStore.register();
    }

    private long threadOf(String... recipients) {
        return TelephonyWrapper.Threads.getOrCreateThreadId(context,
                new HashSet<String>(Arrays.asList(recipients)));
    }

    @Test
    public void oneThreadPerRecipientSet() {
        long single = threadOf("5551234");
        assertEquals(single, threadOf("555-1234"));

        long group = threadOf("5551234", "5559876");
        assertNotEquals(single, group);
        assertEquals(group, threadOf("5559876", "555 1234"));

        // A received message without a thread joins the thread of its sender.
        Uri uri = TelephonyWrapper.Sms.Inbox.addMessage(context, "+1 555-1234", "hi", null,
                1000L, false, false);
        Cursor c = context.getContentResolver().query(uri, new String[] {
            TelephonyWrapper.Sms.THREAD_ID
        }, null, null, null);
        c.moveToFirst();
        assertEquals(single, c.getLong(0));
        c.close();

        // The thread names its recipients by canonical address ids.
        RecipientIdCache.init(context);
        c = context.getContentResolver().query(TelephonyWrapper.Threads.CONTENT_URI_SIMPLE,
                new String[] {
                    TelephonyWrapper.Threads.RECIPIENT_IDS
                }, "_id = " + group, null, null);
        c.moveToFirst();
        List<RecipientIdCache.Entry> entries = RecipientIdCache.getAddresses(c.getString(0));
        c.close();
        assertEquals(2, entries.size());
        assertEquals(new HashSet<String>(Arrays.asList("5551234", "5559876")),
                new HashSet<String>(Arrays.asList(entries.get(0).number, entries.get(1).number)));
    }

    @Test
    public void deletingAConversationRemovesItsSmsMmsAndThread() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        long a = threadOf("5551234");
        long b = threadOf("5559876");
        TelephonyWrapper.Sms.Inbox.addMessage(context, "5551234", "a", null, 1000L, false, false);
        TelephonyWrapper.Sms.Inbox.addMessage(context, "5559876", "b", null, 2000L, false, false);
        ContentValues mms = new ContentValues();
        mms.put(TelephonyWrapper.Mms.THREAD_ID, a);
        mms.put(TelephonyWrapper.Mms.MESSAGE_TYPE, 132);
        context.getContentResolver().insert(TelephonyWrapper.Mms.Inbox.CONTENT_URI, mms);

        DiskConversation conversation = new DiskConversation(a, 0, null,
                new ArrayList<PhoneContact>(), 2);
        assertEquals(2, count(conversation.getConversationURI()));
        assertTrue(conversation.removeConversation(context));

        assertEquals(0, count(conversation.getConversationURI()));
        assertEquals(Collections.singletonList(b), MessagingUtils.queryDeviceThreads(context));
        assertFalse(conversation.removeConversation(context));
    }

    private int count(Uri uri) {
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
