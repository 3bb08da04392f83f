package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.util.MessagingUtils;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a conversation offers (M7): from the conversation list, call, share the thread, delete
 * it, invite; from the conversation screen, the contact and group details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ConversationActionsTest {

    private static final String FRIEND = "+" + Phones.FRIEND, MARIA = "+306966666666", OTHER = "+306955555555";

    private Application app;
    private Host host;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        host = Host.get();
        Phones.addContact(app, 1, "Nikos Petrou", FRIEND);
        Phones.addContact(app, 2, "Maria Georgiou", MARIA);
        Phones.logIn(app, host);
    }

    @After
    public void tearDown() throws Exception {
        Phones.stop(host);
    }

    /** Long-presses the row; returns the titles of its context menu. */
    private List<String> longPress(ListView list, int row) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(ListView list, int row, int title) throws InterruptedException {
        int index = longPress(list, row).indexOf(app.getString(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        host.run(50);
    }

    @Test
    public void callShareInviteAndDeleteFromTheConversationList() throws Exception {
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "hello", null, 2000L, true, true);
        ContentValues sent = new ContentValues();
        sent.put(TelephonyWrapper.Sms.ADDRESS, FRIEND);
        sent.put(TelephonyWrapper.Sms.BODY, "bye");
        sent.put(TelephonyWrapper.Sms.DATE, 3000L);
        app.getContentResolver().insert(TelephonyWrapper.Sms.Sent.CONTENT_URI, sent);
        TelephonyWrapper.Sms.Inbox.addMessage(app, MARIA, "hi", null, 1500L, true, true);
        TelephonyWrapper.Sms.Inbox.addMessage(app, OTHER, "who is this", null, 1000L, true, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 3;
            }
        });
        assertTrue(((ConversationContainer) list.getItemAtPosition(0)).getParticipant(0).isContact());

        // A contact who uses the app: call, share, send as a contact, delete; one who does not
        // can be invited too; a number that is no contact can be saved.
        List<String> menu = longPress(list, 0);
        assertEquals(5, menu.size());
        assertTrue(menu.contains(app.getString(R.string.send_contact_via_sms)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(longPress(list, 1).contains(app.getString(R.string.invite_to_hola)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(longPress(list, 2).contains(app.getString(R.string.save_to_contacts)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        pick(list, 0, R.string.call);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + FRIEND), dial.getData());

        pick(list, 0, R.string.share_thread);
        final Intent[] chooser = new Intent[1];
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                for (Intent next; chooser[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null;) {
                    chooser[0] = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
                }
                return chooser[0] != null;
            }
        });
        String thread = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(thread, thread.indexOf("hello") < thread.indexOf("bye"));

        pick(list, 1, R.string.invite_to_hola);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("talvaren:inboxinvite").isAdded());

        pick(list, 0, R.string.delete_conversation);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2 && MessagingUtils.queryDeviceThreads(app).size() == 2;
            }
        });
    }
}
