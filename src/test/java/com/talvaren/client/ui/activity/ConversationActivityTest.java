package com.talvaren.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.adapter.ConversationListAdapter;
import com.talvaren.host.Host;
import com.talvaren.client.FreshApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Opening a conversation: by its thread or by a number, the phone's SMS and MMS and the web
 * messages with the same person in one list by date, read once shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class ConversationActivityTest {

    private static final String FRIEND = "+" + Phones.FRIEND;

    private Application app;
    private Host host;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        host = Host.get();
        Phones.logIn(app, host);
    }

    @After
    public void tearDown() throws Exception {
        Phones.stop(host);
    }

    /** A received MMS with one text part; the store keeps MMS dates in seconds. */
    private void receiveMms(long threadId, long date, String text) {
        ContentValues pdu = new ContentValues();
        pdu.put(TelephonyWrapper.Mms.THREAD_ID, threadId);
        pdu.put(TelephonyWrapper.Mms.DATE, date / 1000);
        pdu.put(TelephonyWrapper.Mms.MESSAGE_TYPE, 132);
        pdu.put(TelephonyWrapper.Mms.READ, 1);
        pdu.put("seen", 1);
        Uri mms = app.getContentResolver().insert(TelephonyWrapper.Mms.Inbox.CONTENT_URI, pdu);
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("text", text);
        app.getContentResolver().insert(Uri.withAppendedPath(mms, "part"), part);
    }

    private List<String> shownBodies(final ConversationActivity activity, final int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.conversation_list);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        ConversationListAdapter adapter = (ConversationListAdapter) list.getAdapter();
        List<String> bodies = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            bodies.add(adapter.getMessage(activity, i).getBody());
        }
        return bodies;
    }

    @Test
    public void showsSmsMmsAndWebMessagesByDateAndMarksThemRead() throws Exception {
        long now = System.currentTimeMillis();
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "one", null, now - 40000, false, false);
        final long thread = TelephonyWrapper.Threads.getOrCreateThreadId(app,
                new HashSet<String>(Arrays.asList(FRIEND)));
        receiveMms(thread, now - 30000, "two");
        ContentValues sent = new ContentValues();
        sent.put(TelephonyWrapper.Sms.ADDRESS, FRIEND);
        sent.put(TelephonyWrapper.Sms.BODY, "three");
        sent.put(TelephonyWrapper.Sms.DATE, now - 20000);
        app.getContentResolver().insert(TelephonyWrapper.Sms.Sent.CONTENT_URI, sent);
        // A free message from the friend comes with the next sync.
        Phones.sendFrom(host, Phones.FRIEND, "+" + Phones.ME, "four", 0);
        SyncoService.startSync(app, false, "test");
        final ConversationContainer container = ConversationsManager.getInstance().get(app,
                ContentUris.withAppendedId(TelephonyWrapper.MmsSms.CONTENT_CONVERSATIONS_URI, thread));
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return container.containsWebConversations() && container.getUnreadCount() == 2;
            }
        });

        Intent open = ConversationActivity.getOpenIntent(app, thread);
        assertEquals(Uri.parse("content://mms-sms/conversations/" + thread), open.getData());
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        assertEquals(Arrays.asList("one", "two", "three", "four"), shownBodies(activity, 4));
        // Opened again, the MMS's text is there too.
        activity = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        assertEquals(Arrays.asList("one", "two", "three", "four"), shownBodies(activity, 4));

        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return container.getUnreadCount() == 0;
            }
        });
    }

    @Test
    public void numberFromAnotherAppOpensItsConversation() throws Exception {
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "one", null, 1000L, true, true);
        // The start finds the phone's conversations.
        ConversationsManager.init(app);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return !ConversationsManager.getInstance().isInitialising();
            }
        });

        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + FRIEND));
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, sendTo).setup().get();
        assertEquals(Arrays.asList("one"), shownBodies(activity, 1));
    }
}
