package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.host.Host;
import com.talvaren.host.HostApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The conversation list (M1): the phone's threads, the web threads and the scheduled sessions in
 * one list, newest first, with unread counts and drafts; pulling it down syncs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class InboxListTest {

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

    private ListView waitForRows(final ListView list, final int count) throws Exception {
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == count;
            }
        });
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
        host.soap.backend.addCredits(Phones.ME, 5);
        Phones.sendFrom(host, Phones.FRIEND, "+" + Phones.ME, "free hi", 0);
        Phones.sendFrom(host, Phones.ME, "+306944444444", "tomorrow", now + 86400000L);
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof InboxListFragment) {
                ((InboxListFragment) page).onRefreshStarted(list);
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
