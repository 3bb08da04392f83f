package com.talvaren.client.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.activity.TutorialScreen;
import com.talvaren.client.ui.fragment.InboxListFragment;
import com.talvaren.host.Host;
import com.talvaren.host.HostApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The guides: the bubble that points at the conversations after an invitation, and the
 * tutorial screen that reminds, in a group of app users and others, that not all get it free.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GuideTest {

    private Application app;
    private Host host;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        host = Host.get();
        host.soap.backend.addAccount("306912345678", "secret1");
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the main screen with one received conversation, once its list shows it. */
    private ActivityController<MainActivity> mainWithOneConversation() throws Exception {
        TelephonyWrapper.Sms.Inbox.addMessage(app, "+306911111111", "hello", null, System.currentTimeMillis(),
                false, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = null;
        for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof InboxListFragment) {
                list = ((InboxListFragment) page).getListView();
            }
        }
        for (int i = 0; i < 200 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getCount());
        return main;
    }

    @Test
    public void invitationBubblePointsAtTheConversationsUntilTapped() throws Exception {
        mainWithOneConversation();

        // As the invitation service tells after an invitation went out.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Guide.ACTION_START_GREEN_CONTACTS_TUTORIAL));
        host.run(Guide.TUTORIAL_DELAY);
        PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        assertEquals(app.getString(R.string.guide_txt_list_contact),
                ((TextView) bubble.getContentView().findViewById(android.R.id.text1)).getText().toString());

        bubble.getContentView().performClick();
        assertFalse(bubble.isShowing());
        assertEquals(1, Guide.getInviteTutorialDismissCount(app));
    }

    @Test
    public void leavingBeforeTheBubbleIsShownEndsQuietly() throws Exception {
        ActivityController<MainActivity> main = mainWithOneConversation();

        // The user leaves before the bubble's delay is over; the delay then passes quietly.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Guide.ACTION_START_GREEN_CONTACTS_TUTORIAL));
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().destroy();
        host.run(Guide.TUTORIAL_DELAY);
    }

    @Test
    public void groupWithAndWithoutAppUsersIsRemindedTwice() {
        // A message sent from the SIM to an app user and to someone else.
        long thread = TelephonyWrapper.Threads.getOrCreateThreadId(app,
                new HashSet<String>(Arrays.asList("+306911111111", "+306922222222")));
        for (String to : new String[] { "+306911111111", "+306922222222" }) {
            ContentValues sms = new ContentValues();
            sms.put(TelephonyWrapper.Sms.ADDRESS, to);
            sms.put(TelephonyWrapper.Sms.BODY, "see you all");
            sms.put(TelephonyWrapper.Sms.TYPE, TelephonyWrapper.Sms.MESSAGE_TYPE_SENT);
            sms.put(TelephonyWrapper.Sms.THREAD_ID, thread);
            app.getContentResolver().insert(TelephonyWrapper.Sms.CONTENT_URI, sms);
        }
        RegisteredNumbersCache.getInstance().addNumber("+306911111111");
        Intent group = ConversationActivity.getOpenIntent(app, thread);

        Robolectric.buildActivity(ConversationActivity.class, group).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialScreen.class.getName(), started.getComponent().getClassName());
        TutorialScreen screen = Robolectric.buildActivity(TutorialScreen.class, started).setup().get();
        assertEquals(app.getString(R.string.guide_title_remember),
                ((TextView) screen.findViewById(android.R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.guide_txt_grouped_reminder),
                ((TextView) screen.findViewById(android.R.id.message)).getText().toString());
        screen.findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());

        Robolectric.buildActivity(ConversationActivity.class, group).setup();
        assertEquals(TutorialScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(ConversationActivity.class, group).setup();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
