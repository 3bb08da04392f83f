package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.adapter.ConversationListAdapter;
import com.talvaren.host.Host;
import com.talvaren.host.SoapServer.Xml;
import com.talvaren.client.FreshApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * The conversation list: the phone's threads, the web threads and the scheduled sessions in
 * one list, newest first, with unread counts and drafts; pulling it down syncs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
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

    private static Drawable avatar(ListView list, int position) {
        return ((ImageView) list.getChildAt(position).findViewById(R.id.conversations_iv_avatar)).getDrawable();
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
        Phones.addContact(app, 1, "Anna Kowalski", "+306911111111");
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.CONTACT_ID, 1L);
        photo.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        Bitmap red = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        photo.put(Photo.PHOTO, jpeg.toByteArray());
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = waitForRows((ListView) main.findViewById(android.R.id.list), 2);
        assertEquals("again", row(list, 0).getSnippet());
        assertEquals(2, row(list, 0).getUnreadCount());
        assertFalse(row(list, 0).hasDraft());
        assertEquals(0, row(list, 1).getUnreadCount());
        assertTrue(row(list, 1).hasDraft());
        // The contact's photo is the first row's avatar.
        final ListView rows = list;
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return avatar(rows, 0).getClass() == BitmapDrawable.class;
            }
        });
        assertNotEquals(BitmapDrawable.class, avatar(rows, 1).getClass());

        // A friend writes for free, and this account schedules a message from its web page.
        host.soap.backend.addCredits(Phones.ME, 5);
        Phones.sendFrom(host, Phones.FRIEND, "+" + Phones.ME, "free hi", 0);
        Phones.sendFrom(host, Phones.ME, "+306944444444", "tomorrow", now + 86400000L);
        // Another phone of this account sent two messages at the same time, each to another person.
        String other = host.soap.backend.execute(new Xml("request").add("function", "login")
                .add(new Xml("data").add("username", Phones.ME).add("password", Phones.PASSWORD))
                .add(new Xml("device_info").add("device_identifier", "other"))).child("data").get("session_id");
        Xml smss = new Xml("smss");
        for (String to : new String[] { "+306955555555", "+306966666666" }) {
            smss.add(new Xml("sms").add("sms_type_id", 2).add("from", "+" + Phones.ME).add("to", to)
                    .add("text", "to " + to).add("msts", (now - 10000) / 1000).add("read", 1));
        }
        host.soap.backend.execute(new Xml("request").add("function", "sync")
                .add(new Xml("auth").add("sessionid", other)).add(new Xml("data").add(smss)));
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof InboxListFragment) {
                ((InboxListFragment) page).onRefreshStarted(list);
            }
        }

        // The scheduled session was changed last.
        waitForRows(list, 6);
        assertEquals("tomorrow", row(list, 0).getSnippet());
        assertTrue(row(list, 0).containsScheduledConversations());
        assertEquals("free hi", row(list, 1).getSnippet());
        assertTrue(row(list, 1).containsWebConversations());
        assertEquals(1, row(list, 1).getUnreadCount());
        // Each of the two shows its own message.
        assertEquals(new HashSet<String>(Arrays.asList("to +306955555555", "to +306966666666")),
                new HashSet<String>(Arrays.asList(row(list, 2).getSnippet(), row(list, 3).getSnippet())));
        assertEquals("again", row(list, 4).getSnippet());

        // A tap opens the conversation, here one with web messages only.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        final ListView messages = (ListView) Robolectric.buildActivity(ConversationActivity.class, open).setup().get()
                .findViewById(R.id.conversation_list);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter() != null && messages.getAdapter().getCount() == 1;
            }
        });
        assertEquals("free hi", ((ConversationListAdapter) messages.getAdapter()).getMessage(app, 0).getBody());
    }
}
