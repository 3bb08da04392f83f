package com.talvaren.client.qreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.SendingMethod;
import com.talvaren.client.qreply.ui.QuickReply;
import com.talvaren.client.qreply.ui.QuickReplySingleFragment;
import com.talvaren.client.receiver.Incoming;
import com.talvaren.client.telephony.TelephonyWrapper.Sms;
import com.talvaren.client.ui.activity.ConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Quick reply: the popup a received SMS opens, one page per message, with reply, call,
 * open conversation, delete and mark read.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickReplyTest {
    private static final String SENDER = "+306912345678";
    private static final String OTHER = "+306955555555";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Incoming.setUp(app);
        Prefs.saveUserInfo(app, "7", "session0123456789abc", "+306900000000");
    }

    /** The read flag of each stored SMS with this body, "" when there is none. */
    private String read(String body) {
        Cursor c = app.getContentResolver().query(Sms.CONTENT_URI, new String[] { Sms.READ },
                Sms.BODY + " = ?", new String[] { body }, null);
        String read = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return read;
    }

    /** Waits, a bounded time, for the message's read flag to become this. */
    private void awaitRead(String body, String expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(read(body)); i++) {
            Incoming.idle(20);
        }
        assertEquals(expected, read(body));
    }

    /**
     * Lets the screen draw its frames for half a second, as the display does, so that scrolling
     * runs its course.
     */
    private static void frames(QuickReply quickReply) {
        View root = quickReply.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    private static QuickReplySingleFragment page(QuickReply quickReply, String body) {
        for (Fragment f : quickReply.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuickReplySingleFragment && f.isResumed()
                    && ((QuickReplySingleFragment) f).getMessage().getBody().equals(body)) {
                return (QuickReplySingleFragment) f;
            }
        }
        throw new AssertionError("no page of " + body);
    }

    /** Picks an entry of a page's "more" menu, as the platform's context menu does. */
    private static void pick(QuickReply quickReply, String body, int title) {
        QuickReplySingleFragment page = page(quickReply, body);
        ContextMenuBuilder menu = new ContextMenuBuilder(quickReply);
        page.onCreateContextMenu(menu, page.getView().findViewById(R.id.quickreply_more), null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(quickReply.getString(title))) {
                quickReply.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + quickReply.getString(title));
    }

    @Test
    public void replyGoesOutThroughTheSimAndCloses() throws Exception {
        SendingMethod.setSendingMethodPriority(app, new ArrayList<Integer>(Arrays.asList(2, 1, 0)));
        QuickReply quickReply = Robolectric.buildActivity(QuickReply.class,
                Incoming.deliver(app, Incoming.pdu(SENDER, "Dinner at eight?"))).setup().get();

        ((EditText) quickReply.findViewById(R.id.replybar_et_body)).setText("Yes, see you");
        quickReply.findViewById(R.id.replybar_ib_send).performClick();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && sms.getLastSentTextMessageParams() == null; i++) {
            Incoming.idle(20);
        }
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals(SENDER, sent.getDestinationAddress());
        assertEquals("Yes, see you", sent.getText());
        awaitRead("Dinner at eight?", "1");
        assertTrue(quickReply.isFinishing());
    }

    @Test
    public void pagesCallDeleteMarkReadAndOpen() throws Exception {
        ActivityController<QuickReply> controller = Robolectric.buildActivity(QuickReply.class,
                Incoming.deliver(app, Incoming.pdu(SENDER, "First one"))).setup();
        QuickReply quickReply = controller.get();
        View strip = quickReply.findViewById(R.id.pager_conversation_strip);
        assertEquals(View.GONE, strip.getVisibility());

        // A second message joins the popup on its own page, shown at once.
        controller.newIntent(Incoming.deliver(app, Incoming.pdu(OTHER, "Second one")));
        frames(quickReply);
        ViewPager pager = (ViewPager) quickReply.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("0", read("First one"));

        // Swiping back to the first marks the one left as read.
        pager.setCurrentItem(0);
        frames(quickReply);
        awaitRead("Second one", "1");
        assertEquals("0", read("First one"));

        // A web message whose server id is the same number as this SMS's phone id, unread.
        ContentValues web = new ContentValues();
        Cursor sms = app.getContentResolver().query(Sms.CONTENT_URI, new String[] { Sms._ID },
                Sms.BODY + " = 'First one'", null, null);
        sms.moveToFirst();
        web.put("sms_id", sms.getLong(0));
        sms.close();
        web.put("read", 0);
        HolaDBHelper.getHelper(app).getDB().insert("web_smss", null, web);
        pick(quickReply, "First one", R.string.call);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + SENDER, dial.getDataString());
        awaitRead("First one", "1");
        assertEquals(0, DatabaseUtils.longForQuery(HolaDBHelper.getHelper(app).getDB(),
                "SELECT read FROM web_smss", null));

        pick(quickReply, "First one", R.string.delete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRead("First one", "");
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, strip.getVisibility());

        // The conversation, once open, takes over from the popup.
        pick(quickReply, "Second one", R.string.open_conversation);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("smsto:" + OTHER, open.getDataString());
        Robolectric.buildActivity(ConversationActivity.class, open).setup();
        assertTrue(quickReply.isFinishing());
    }
}
