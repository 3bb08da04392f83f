package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import com.talvaren.client.connect.Connector;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.host.Host;
import com.talvaren.host.HostApp;
import com.talvaren.host.SoapServer.Xml;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The conversation list (M1): the phone's threads, the web threads and the scheduled sessions in
 * one list, newest first, with unread counts and drafts; pulling it down syncs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class InboxListTest {

    private static final String ME = "306912345678", FRIEND = "306933333333";

    private Application app;
    private Host host;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        host = Host.get();
        host.soap.backend.addAccount(ME, "secret1");
        host.soap.backend.addAccount(FRIEND, "secret2");
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Another phone of an account sends a message through the backend, at a time or now (0). */
    private void sendFrom(String msisdn, String password, String to, String text, long at) {
        Xml login = new Xml("request").add("function", "login")
                .add(new Xml("data").add("username", msisdn).add("password", password))
                .add(new Xml("device_info").add("device_identifier", "other-" + msisdn));
        String session = host.soap.backend.execute(login).child("data").get("session_id");
        Xml data = new Xml("data").add("free", at == 0).add("text", text).add("charset", "GSM")
                .add(new Xml("receivers").add("receiver", to));
        if (at != 0) {
            data.add("time", at / 1000.0);
        }
        host.soap.backend.execute(new Xml("request").add("function", "send_sms")
                .add(new Xml("auth").add("sessionid", session)).add(data));
    }

    private ListView waitForRows(ListView list, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; list.getCount() != count
                && System.currentTimeMillis() < end;) {
            host.run(100);
        }
        assertEquals(count, list.getCount());
        return list;
    }

    private ConversationContainer row(ListView list, int position) {
        return (ConversationContainer) list.getItemAtPosition(position);
    }

    @Test
    public void listsPhoneWebAndScheduledConversationsAndPullSyncs() throws Exception {
        long now = System.currentTimeMillis();
        TelephonyWrapper.Sms.Inbox.addMessage(app, "+306911111111", "hello", null, now - 60000, false, false);
        TelephonyWrapper.Sms.Inbox.addMessage(app, "+306911111111", "again", null, now - 50000, false, false);
        TelephonyWrapper.Sms.Inbox.addMessage(app, "+306922222222", "older", null, now - 90000, true, true);
        TelephonyWrapper.Sms.Draft.saveDraft(app, Arrays.asList("+306922222222"), "not yet", now - 80000);
        // As the start finds them.
        DraftCache.getInstance().refresh();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = waitForRows((ListView) main.findViewById(android.R.id.list), 2);
        assertEquals("again", row(list, 0).getSnippet());
        assertEquals(2, row(list, 0).getUnreadCount());
        assertFalse(row(list, 0).hasDraft());
        assertEquals(0, row(list, 1).getUnreadCount());
        assertTrue(row(list, 1).hasDraft());

        // A friend writes for free, and this account schedules a message from its web page.
        host.soap.backend.addCredits(ME, 5);
        sendFrom(FRIEND, "secret2", "+" + ME, "free hi", 0);
        sendFrom(ME, "secret1", "+306944444444", "tomorrow", now + 86400000L);
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof InboxListFragment) {
                ((InboxListFragment) f).onRefreshStarted(list);
            }
        }

        // The scheduled session was changed last.
        waitForRows(list, 4);
        assertEquals("tomorrow", row(list, 0).getSnippet());
        assertTrue(row(list, 0).containsScheduledConversations());
        assertEquals("free hi", row(list, 1).getSnippet());
        assertTrue(row(list, 1).containsWebConversations());
        assertEquals(1, row(list, 1).getUnreadCount());
        assertEquals("again", row(list, 2).getSnippet());
    }
}
