package com.talvaren.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.test.ActivityPushDebug;
import com.talvaren.client.test.ActivitySMSSums;
import com.talvaren.client.ui.dialog.URLActionSelectionDialog;
import com.talvaren.client.ui.fragment.boot.RegistrationFlow;
import com.talvaren.host.ContactsStore;
import com.talvaren.host.TelephonyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The smaller screens: PIN activation taking a new PIN while open, the tour and the buy
 * prompt, bulk invite, the link chooser and the debug screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TelephonyStore.register();
        ContactsStore.register();
    }

    @Test
    public void pinActivationTakesAPinArrivingWhileOpen() {
        Prefs.setRequestDetails(app, new String[] { "30", "6912345678" }, RegistrationFlow.ACTION_REGISTER);
        Prefs.setRequestedPin(app, "1234");
        ActivityController<PinActivationScreen> controller = Robolectric.buildActivity(PinActivationScreen.class).setup();
        EditText pin = (EditText) controller.get().findViewById(R.id.activation_pin);
        assertEquals("1234", pin.getText().toString());

        Prefs.setRequestedPin(app, "56789");
        controller.newIntent(new Intent(app, PinActivationScreen.class));
        assertEquals("56789", pin.getText().toString());
    }

    @Test
    public void tourPagesAndBuyPrompt() {
        ProductTour tour = Robolectric.buildActivity(ProductTour.class).setup().get();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.tour_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.tour_title_free),
                ((TextView) tour.findViewById(R.id.tour_title)).getText().toString());
        tour.findViewById(android.R.id.button1).performClick();
        assertTrue(tour.isFinishing());

        BuyCreditsPrompt prompt = Robolectric.buildActivity(BuyCreditsPrompt.class).setup().get();
        prompt.findViewById(android.R.id.button1).performClick();
        Intent buy = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertTrue(buy.getDataString().startsWith(Prefs.getBuyLink(app)));
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void bulkInviteListsContactsToSelect() throws Exception {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, 1L);
        values.put(ContactsContract.Data.DISPLAY_NAME, "Anna Kowalski");
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "+1 555 010 2345");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        BulkInviteActivity invite = Robolectric.buildActivity(BulkInviteActivity.class).setup().get();
        ListView list = (ListView) invite.findViewById(android.R.id.list);
        for (int i = 0; i < 200 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The contact's row, in selection mode: it carries its check box.
        View row = null;
        for (int i = 0; i < list.getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) view.findViewById(R.id.contact_tv_name);
            if (name != null && "Anna Kowalski".equals(name.getText().toString())) {
                row = view;
            }
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.contact_ctv_check).getVisibility());
    }

    @Test
    public void linkChooserOpensTheChosenLink() {
        BuyCreditsPrompt host = Robolectric.buildActivity(BuyCreditsPrompt.class).setup().get();
        URLActionSelectionDialog.newInstance(new URLSpan[] { new URLSpan("http://localhost/a"),
                new URLSpan("http://localhost/b") }).show(host.getSupportFragmentManager(), "talvaren:action_dialog");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(1);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost/b", open.getDataString());
    }

    @Test
    public void debugScreensShowTheirFigures() {
        ContentValues sms = new ContentValues();
        sms.put(TelephonyWrapper.Sms.ADDRESS, "+306912345678");
        sms.put(TelephonyWrapper.Sms.BODY, "hello");
        app.getContentResolver().insert(TelephonyWrapper.Sms.Inbox.CONTENT_URI, sms);

        ActivitySMSSums sums = Robolectric.buildActivity(ActivitySMSSums.class).setup().get();
        String text = text(sums.findViewById(android.R.id.content));
        assertTrue(text, text.contains("SMS inbox: 1\n"));
        assertTrue(text, text.contains("synced_sms: 0\n"));

        ActivityPushDebug push = Robolectric.buildActivity(ActivityPushDebug.class).setup().get();
        assertTrue(text(push.findViewById(android.R.id.content)).contains("Can receive push: false"));
    }

    private static String text(View content) {
        ScrollView scroll = (ScrollView) ((android.view.ViewGroup) content).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }
}
