package com.talvaren.client.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.host.TelephonyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class UnreadCountCacheTest {
    private Context context;

    private void receive(String address, long date, boolean read) {
        TelephonyWrapper.Sms.Inbox.addMessage(context, address, "text " + date, null, date, read, read);
    }

    private void webMessage(long id, int type, int read) {
        SQLiteDatabase db = HolaDBHelper.getHelper(context).getDB();
        ContentValues values = new ContentValues();
        values.put("sms_id", id);
        values.put("sms_type_id", type);
        values.put("web_thread_id", 7);
        values.put("read", read);
        values.put("msts", id);
        db.insert("web_smss", null, values);
    }

    /** Waits for the background count to reach the value. */
    private static int deviceUnread(long threadId, int expected) throws InterruptedException {
        for (int i = 0; i < 500 && UnreadCountCache.getInstance().getDeviceUnread(threadId) != expected; i++) {
            Thread.sleep(10);
        }
        return UnreadCountCache.getInstance().getDeviceUnread(threadId);
    }

    @Test
    public void unreadCountsPerThreadUntilTheConversationIsRead() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        TelephonyStore.register();
        receive("5551234", 1000L, false);
        receive("5551234", 2000L, false);
        receive("5551234", 3000L, true);
        receive("5559876", 4000L, false);
        webMessage(1, 1, 0);
        webMessage(2, 2, 0);
        webMessage(3, 1, 1);
        long a = TelephonyWrapper.Threads.getOrCreateThreadId(context,
                new HashSet<String>(Collections.singleton("5551234")));
        long b = TelephonyWrapper.Threads.getOrCreateThreadId(context,
                new HashSet<String>(Collections.singleton("5559876")));

        UnreadCountCache.init(context);
        assertEquals(2, deviceUnread(a, 2));
        assertEquals(1, deviceUnread(b, 1));
        assertEquals(1, UnreadCountCache.getInstance().getWebUnread(7));

        new DiskConversation(a, 0, null, new ArrayList<PhoneContact>(), 3).markAsRead(context);
        UnreadCountCache.getInstance().refresh();
        assertEquals(0, deviceUnread(a, 0));
        assertEquals(1, deviceUnread(b, 1));
    }
}
