package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ListView;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.dialog.GroupDetailsDialog;
import com.talvaren.client.util.MessagingUtils;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a conversation offers: from the conversation list, call, share the thread, delete
 * it, invite; from the conversation screen, the contact and group details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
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

    /** Picks the item of the screen's options menu. */
    private static void menu(ConversationActivity screen, int title) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title));
    }

    @Test
    public void contactAndGroupDetailsFromTheConversationScreen() throws Exception {
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "hello", null, 2000L, true, true);
        long single = TelephonyWrapper.Threads.getOrCreateThreadId(app, new HashSet<String>(Arrays.asList(FRIEND)));
        long group = TelephonyWrapper.Threads.getOrCreateThreadId(app, new HashSet<String>(Arrays.asList(FRIEND, OTHER)));
        ContentValues sent = new ContentValues();
        sent.put(TelephonyWrapper.Sms.THREAD_ID, group);
        sent.put(TelephonyWrapper.Sms.ADDRESS, OTHER);
        sent.put(TelephonyWrapper.Sms.BODY, "to you both");
        app.getContentResolver().insert(TelephonyWrapper.Sms.Sent.CONTENT_URI, sent);

        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.getOpenIntent(app, single)).setup().get();
        menu(screen, R.string.view_contact);
        Intent contact = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1), contact.getData());

        screen = Robolectric.buildActivity(ConversationActivity.class, ConversationActivity.getOpenIntent(app, group))
                .setup().get();
        menu(screen, R.string.group_details);
        host.run(50);
        GroupDetailsDialog details = (GroupDetailsDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("talvaren:groupdetails");
        ListView members = listIn(details.getDialog().getWindow().getDecorView());
        assertEquals(2, members.getCount());
        for (int i = 0; i < members.getCount(); i++) {
            if (((PhoneContact) members.getItemAtPosition(i)).getPhoneNumber().equals(OTHER)) {
                members.performItemClick(members.getChildAt(i), i, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        Intent save = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, save.getAction());
        assertEquals(OTHER, save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
