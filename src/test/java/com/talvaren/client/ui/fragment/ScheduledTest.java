package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talvaren.client.R;
import com.talvaren.client.entity.ScheduledMessage;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.ui.activity.ConversationActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * Scheduling: a message set for later from the conversation, listed on its scheduled page,
 * edited and cancelled there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class ScheduledTest {

    private static final String FRIEND = "+" + Phones.FRIEND;

    private Application app;
    private Host host;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        host = Host.get();
        Phones.logIn(app, host);
        host.soap.backend.addCredits(Phones.ME, 5);
    }

    @After
    public void tearDown() throws Exception {
        Phones.stop(host);
    }

    /** Picks the entry of the context menu the list shows for the row tapped. */
    private void pick(ListView list, int row, int id) throws InterruptedException {
        list.performItemClick(list.getChildAt(row), row, row);
        host.run(50);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(id))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.run(50);
    }

    @Test
    public void scheduleEditAndCancel() throws Exception {
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "tomorrow?", null, 1000L, true, true);
        long thread = TelephonyWrapper.Threads.getOrCreateThreadId(app, new HashSet<String>(Arrays.asList(FRIEND)));
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.getOpenIntent(app, thread)).setup().get();
        host.run(100);
        ScheduledFragment scheduled = (ScheduledFragment) screen.getSupportFragmentManager().getFragments().get(1);
        final ListView list = (ListView) scheduled.getView().findViewById(R.id.list_scheduled);

        // The scheduled page's button, then the date and the time: tomorrow at 15:30.
        scheduled.getView().findViewById(R.id.empty_scheduled_button).performClick();
        host.run(100);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 15);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(15, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        host.run(50);

        ((EditText) screen.findViewById(R.id.replybar_et_body)).setText("happy birthday");
        screen.findViewById(R.id.replybar_ib_send).performClick();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        ScheduledMessage message = (ScheduledMessage) list.getAdapter().getItem(0);
        assertEquals("happy birthday", message.getText());
        assertEquals(at.getTimeInMillis() / 60000, message.getDateToSend() / 60000);

        // Edit: the text, and the date and time picked again as they are.
        pick(list, 0, R.string.edit);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.rescheduled_et_body)).setText("happy birthday!");
        edit.findViewById(R.id.rescheduled_ib_edit_date).performClick();
        host.run(50);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2
                        && ((ScheduledMessage) list.getAdapter().getItem(0)).getText().equals("happy birthday!");
            }
        });
        assertEquals(at.getTimeInMillis() / 60000, ((ScheduledMessage) list.getAdapter().getItem(0)).getDateToSend() / 60000);

        // On a 12-hour clock, the same hour in the morning, the text as it is.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        pick(list, 0, R.string.edit);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        edit.findViewById(R.id.rescheduled_ib_edit_date).performClick();
        host.run(50);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(3, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        at.set(Calendar.HOUR_OF_DAY, 3);
        final long morning = at.getTimeInMillis() / 60000;
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return ((ScheduledMessage) list.getAdapter().getItem(0)).getDateToSend() / 60000 == morning;
            }
        });

        pick(list, 0, R.string.delete);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertTrue(host.soap.backend.takeSms().isEmpty());
    }
}
