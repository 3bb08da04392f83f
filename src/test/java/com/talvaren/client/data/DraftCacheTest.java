package com.talvaren.client.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.host.TelephonyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DraftCacheTest {

    @Test
    public void savedDraftShowsAndASecondSaveReplacesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyStore.register();
        DraftCache.init(context);
        List<String> recipients = Arrays.asList("5551234", "5559876");

        final CountDownLatch changed = new CountDownLatch(1);
        DraftCache.getInstance().addOnDraftChangedListener(new DraftCache.OnDraftChangedListener() {
            @Override
            public void onDraftChanged(long threadId, boolean hasDraft) {
                changed.countDown();
            }
        });
        assertTrue(TelephonyWrapper.Sms.Draft.saveDraft(context, recipients, "first", 1000L));
        DraftCache.getInstance().refresh();
        assertTrue(changed.await(5, TimeUnit.SECONDS));

        long threadId = TelephonyWrapper.Threads.getOrCreateThreadId(context,
                new HashSet<String>(recipients));
        assertTrue(DraftCache.getInstance().hasDraft(threadId));

        // Saved again by thread, as a reopened conversation does.
        TelephonyWrapper.Sms.Draft.saveDraft(context, threadId, "second");
        Cursor c = context.getContentResolver().query(TelephonyWrapper.Sms.Draft.CONTENT_URI,
                new String[] {
                    TelephonyWrapper.Sms.BODY
                }, TelephonyWrapper.Sms.THREAD_ID + " = ?", new String[] {
                    String.valueOf(threadId)
                }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("second", c.getString(0));
        c.close();

        // A draft is no message of the thread.
        c = context.getContentResolver().query(TelephonyWrapper.Threads.CONTENT_URI_SIMPLE,
                new String[] {
                    TelephonyWrapper.Threads.MESSAGE_COUNT, TelephonyWrapper.Threads.SNIPPET
                }, "_id = ?", new String[] {
                    String.valueOf(threadId)
                }, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        assertEquals("second", c.getString(1));
        c.close();
        assertFalse(DraftCache.getInstance().hasDraft(threadId + 1));
    }
}
