package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.talvaren.client.R;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.dialog.MethodSelectionDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * What a message in a conversation offers: copy, forward, delete, resend, details, share,
 * its links; and the order of the sending methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class MessageActionsTest {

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

    /** Long-presses the row and picks the entry of its context menu; false when there is none. */
    private static boolean pick(ListView list, int row, int title) {
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == title) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    private int smsWithBody(String body) {
        Cursor c = app.getContentResolver().query(TelephonyWrapper.Sms.CONTENT_URI, null,
                TelephonyWrapper.Sms.BODY + " = ?", new String[] { body }, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void copyDetailsShareForwardResendAndDeleteAMessage() throws Exception {
        long now = System.currentTimeMillis();
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "hello", null, now - 30000, true, true);
        ContentValues sent = new ContentValues();
        sent.put(TelephonyWrapper.Sms.ADDRESS, FRIEND);
        sent.put(TelephonyWrapper.Sms.BODY, "bye");
        sent.put(TelephonyWrapper.Sms.DATE, now - 20000);
        sent.put(TelephonyWrapper.Sms.STATUS, TelephonyWrapper.Sms.STATUS_COMPLETE);
        sent.put(TelephonyWrapper.Sms.DATE_SENT, 1700000000000L);
        app.getContentResolver().insert(TelephonyWrapper.Sms.Sent.CONTENT_URI, sent);
        long thread = TelephonyWrapper.Threads.getOrCreateThreadId(app, new HashSet<String>(Arrays.asList(FRIEND)));

        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.getOpenIntent(app, thread)).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.conversation_list);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });

        assertTrue(pick(list, 0, R.string.copy_text));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(pick(list, 0, R.string.view_message_details));
        host.run(50);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("talvaren:message_details").isAdded());
        // A delivered message's details give the time of its delivery report.
        assertTrue(pick(list, 1, R.string.view_message_details));
        host.run(50);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(MessagingUtils.formatTimeStampString(app, 1700000000000L, true)));

        assertTrue(pick(list, 0, R.string.share_sms));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("hello"));

        assertTrue(pick(list, 0, R.string.forward));
        Intent forward = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("hello", forward.getStringExtra(Intent.EXTRA_TEXT));

        // A received message cannot be sent again; a sent one can, through the method picked.
        assertFalse(pick(list, 0, R.string.resend));
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        assertTrue(pick(list, 1, R.string.resend));
        host.run(50);
        MethodSelectionDialog methods = (MethodSelectionDialog) screen.getSupportFragmentManager()
                .findFragmentByTag(MethodSelectionDialog.FM_TAG);
        ListView choices = (ListView) methods.getDialog().findViewById(R.id.method_list);
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItemIdAtPosition(i) == 1) {
                choices.performItemClick(choices.getChildAt(i), i, 1);
            }
        }
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
            }
        });
        assertEquals("bye", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(FRIEND, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        assertTrue(pick(list, 0, R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return smsWithBody("hello") == 0;
            }
        });
        assertEquals(2, smsWithBody("bye"));
    }

    @Test
    public void linksOpenAndTheMethodOrderPicksTheSimForOthers() throws Exception {
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "see http://localhost/a", null, 1000L, true, true);
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "http://localhost/b or http://localhost/c", null, 2000L,
                true, true);
        long thread = TelephonyWrapper.Threads.getOrCreateThreadId(app, new HashSet<String>(Arrays.asList(FRIEND)));
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.getOpenIntent(app, thread)).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.conversation_list);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Uri.parse("http://localhost/a"), shadowOf(screen).getNextStartedActivity().getData());
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.run(50);
        AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(links).getItems().length);
        shadowOf(links).clickOnItem(1);
        assertEquals(Uri.parse("http://localhost/c"), shadowOf(screen).getNextStartedActivity().getData());

        // The settings' order: the SIM dragged above the paid method.
        MethodSelectionDialog order = MethodSelectionDialog.newInstance(false, false, true);
        order.show(screen.getSupportFragmentManager(), null);
        host.run(50);
        DragSortListView methods = (DragSortListView) order.getDialog().findViewById(R.id.method_list);
        DragSortListView.DropListener drop = ReflectionHelpers.getField(methods, "mDropListener");
        drop.drop(1, 0);
        ((AlertDialog) order.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(50);

        ConversationActivity compose = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+306955555555"))).setup().get();
        ((EditText) compose.findViewById(R.id.replybar_et_body)).setText("via the carrier");
        compose.findViewById(R.id.replybar_ib_send).performClick();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
            }
        });
        assertEquals(1, smsWithBody("via the carrier"));
        assertEquals("via the carrier", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(host.soap.backend.takeSms().isEmpty());
    }
}
