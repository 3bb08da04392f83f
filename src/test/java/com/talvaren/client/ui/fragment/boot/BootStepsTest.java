package com.talvaren.client.ui.fragment.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvaren.client.App;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.connect.mqtt.MqttService;
import com.talvaren.client.connect.sync.SyncListener;
import com.talvaren.client.service.ContactUploadService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.client.ui.activity.PinActivationScreen;
import com.talvaren.client.ui.dialog.ErrorDialogFragment;
import com.talvaren.host.Backend;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The boot steps as a user takes them from the launcher: a new number registers and is activated
 * with the PIN that arrives by SMS, a known number logs in, a forgotten password is set
 * again with a PIN; and the rules they rest on: a pending registration resumes at the PIN
 * screen, the server's refusals are told, the PIN screen checks its fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BootStepsTest {
    private static final String[] NUMBER = { "30", "6912345678" };

    private Application app;
    private Host host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Host.get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newNumberRegistersAndActivatesWithThePinFromSms() throws Throwable {
        BootScreen boot = enterNumber();
        step(boot, AlmostThereFragment.class);
        handPinSms();

        // The user does not wait for the countdown.
        boot.findViewById(R.id.almostthere_skip).performClick();
        assertTrue(boot.isFinishing());
        activate(started(PinActivationScreen.class), "secret1");

        assertTrue(App.isLoggedIn());
        assertEquals(Connector.ACCOUNT_NORMAL, (int) Connector.getAccountStatus(app, NUMBER));
    }

    @Test
    public void pendingRegistrationGoesStraightToThePinScreenOnTheNextStart() throws Exception {
        step(enterNumber(), AlmostThereFragment.class);

        // The user leaves while waiting for the SMS and starts the app again.
        BootScreen boot = Robolectric.buildActivity(BootScreen.class).setup().get();
        assertEquals(NUMBER[1], ((EditText) boot.findViewById(R.id.edit_inputNumber)).getText().toString());
        started(PinActivationScreen.class);
    }

    @Test
    public void numberCheckTellsWhyANumberIsRefused() throws Exception {
        host.soap.backend.ban(NUMBER[0] + NUMBER[1]);
        BootScreen boot = Robolectric.buildActivity(BootScreen.class).setup().get();
        EditText number = (EditText) boot.findViewById(R.id.edit_inputNumber);

        number.setText("123");
        boot.findViewById(R.id.loginBtn).performClick();
        assertEquals(app.getString(R.string.invalid_phone_number), errorShown(boot, 480));

        number.setText(NUMBER[1]);
        boot.findViewById(R.id.loginBtn).performClick();
        assertEquals(app.getString(R.string.banned_msisdn_details), errorShown(boot, 6698));
        assertTrue(boot.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BootFragment);
    }

    @Test
    public void knownNumberLogsInAndStartsTheAccountsWork() throws Exception {
        host.soap.backend.addAccount(NUMBER[0] + NUMBER[1], "secret1");
        BootScreen boot = enterNumber();
        step(boot, LoginFragment.class);

        // A wrong password shows the inline error.
        final View invalid = boot.findViewById(R.id.login_tv_invalidPassword);
        assertFalse(invalid.isShown());
        EditText password = (EditText) boot.findViewById(R.id.edit_pass);
        password.setText("secret2");
        boot.findViewById(R.id.btn_ok).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return invalid.isShown();
            }
        });

        shadowOf(app).clearStartedServices();
        password.setText("secret1");
        boot.findViewById(R.id.btn_ok).performClick();
        Intent main = started(MainActivity.class);
        assertTrue(main.getBooleanExtra("com.talvaren.client.IS_FIRST_LOGIN", false));
        assertTrue(boot.isFinishing());
        assertTrue(App.isLoggedIn());
        // The login starts the connection to the broker and the contact upload.
        List<String> services = new ArrayList<String>();
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(MqttService.class.getName()));
        assertTrue(services.toString(), services.contains(ContactUploadService.class.getName()));

        // The main screen's first sync sets the alarm of the next.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                host.runServices();
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    if (SyncListener.class.getName().equals(
                            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** An account that forgot its password asks for a PIN; the PIN screen opens and the SMS comes. */
    private Intent forgetPasswordAndGetPin() throws Throwable {
        host.soap.backend.addAccount(NUMBER[0] + NUMBER[1], "secret1");
        BootScreen boot = enterNumber();
        step(boot, LoginFragment.class);
        boot.findViewById(R.id.txt_forgot_pass).performClick();
        step(boot, ForgotPasswordFragment.class);
        boot.findViewById(R.id.forgot_password).performClick();
        Intent pinScreen = started(PinActivationScreen.class);
        handPinSms();
        return pinScreen;
    }

    @Test
    public void forgottenPasswordIsSetAgainWithThePinFromSms() throws Throwable {
        Intent pinScreen = forgetPasswordAndGetPin();

        activate(pinScreen, "secret3");

        assertTrue(App.isLoggedIn());
        try {
            Connector.logIn(app, NUMBER, "secret1");
            fail();
        } catch (SoapFaultException e) {
            assertEquals(3, e.getError().getErrorID());
        }
    }

    @Test
    public void leavingWhileTheNewPasswordIsSetStillOpensTheMainScreen() throws Throwable {
        Intent pinScreen = forgetPasswordAndGetPin();

        // The user leaves the PIN screen as soon as OK is tapped.
        ActivityController<PinActivationScreen> controller = Robolectric.buildActivity(PinActivationScreen.class,
                pinScreen).setup();
        PinActivationScreen screen = controller.get();
        ((EditText) screen.findViewById(R.id.password)).setText("secret3");
        ((EditText) screen.findViewById(R.id.password_comfirm)).setText("secret3");
        screen.findViewById(R.id.ok_button).performClick();
        screen.finish();
        controller.pause().stop().destroy();
        started(MainActivity.class);
    }

    @Test
    public void pinScreenChecksItsFieldsAndShowsTheServersAnswer() throws Exception {
        Prefs.setRequestDetails(app, NUMBER, RegistrationFlow.ACTION_REGISTER);
        PinActivationScreen screen = Robolectric.buildActivity(PinActivationScreen.class).setup().get();
        EditText pin = (EditText) screen.findViewById(R.id.activation_pin);
        EditText password = (EditText) screen.findViewById(R.id.password);
        EditText confirm = (EditText) screen.findViewById(R.id.password_comfirm);
        TextView lengthHint = (TextView) screen.findViewById(R.id.activation_tv_password_length);
        View ok = screen.findViewById(R.id.ok_button);

        // OK is offered once there is a PIN; each rule is told in turn and nothing is sent.
        assertFalse(ok.isEnabled());
        password.setText("secret1");
        confirm.setText("secret1");
        ok.performClick();
        assertEquals(app.getString(R.string.pin_activation_empty), ShadowToast.getTextOfLatestToast());
        pin.setText("1234");
        assertTrue(ok.isEnabled());
        confirm.setText("secret2");
        ok.performClick();
        assertEquals(app.getString(R.string.passwords_dont_match), ShadowToast.getTextOfLatestToast());
        password.setText("short");
        confirm.setText("short");
        ok.performClick();
        assertEquals(Color.RED, lengthHint.getCurrentTextColor());
        FragmentManager fm = screen.getSupportFragmentManager();
        fm.executePendingTransactions();
        assertNull(fm.findFragmentByTag("talvaren:activating"));

        // A new PIN is sent on request, then not again for two minutes.
        screen.findViewById(R.id.activation_tv_request_pin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Prefs.getLastPinRequestTimestamp(app, NUMBER[0], NUMBER[1]) > 0;
            }
        });
        assertEquals(1, host.soap.backend.takeSms().size());
        screen.findViewById(R.id.activation_tv_request_pin).performClick();
        assertEquals(app.getString(R.string.request_pin_on_its_way), ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

        // A PIN the server never sent is refused in the server's words.
        password.setText("secret1");
        confirm.setText("secret1");
        ok.performClick();
        assertEquals("The PIN is wrong or has expired", errorShown(screen, 481));
        assertFalse(App.isLoggedIn());
        assertFalse(screen.isFinishing());
    }

    /**
     * Waits for the screen to show the server's error and returns its message; the dialog is
     * closed.
     */
    private static String errorShown(HolaBaseActivity screen, int error) throws Exception {
        final FragmentManager fm = screen.getSupportFragmentManager();
        final String tag = ErrorDialogFragment.getMessageTag(error);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fm.findFragmentByTag(tag) != null;
            }
        });
        Dialog dialog = ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /**
     * Waits for the boot screen to show the step.
     */
    private void step(final BootScreen boot, final Class<?> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(boot.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            }
        });
    }

    /**
     * Types the number into the launcher's first step and taps OK; the SIM's country is selected.
     */
    private BootScreen enterNumber() {
        BootScreen boot = Robolectric.buildActivity(BootScreen.class).setup().get();
        ((EditText) boot.findViewById(R.id.edit_inputNumber)).setText(NUMBER[1]);
        boot.findViewById(R.id.loginBtn).performClick();
        return boot;
    }

    /**
     * The phone receives the PIN the backend sent, as the default SMS app and as a listener of
     * every incoming SMS.
     */
    private void handPinSms() throws Exception {
        List<Backend.Sms> sent = host.soap.backend.takeSms();
        assertEquals(1, sent.size());
        assertEquals("+" + NUMBER[0] + NUMBER[1], sent.get(0).to);
        byte[] pdu = deliverPdu(sent.get(0).from, sent.get(0).text);
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, pdu));
        // The platform tells every listener once the default SMS app has taken the message.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                host.runServices();
                Cursor inbox = app.getContentResolver().query(TelephonyWrapper.Sms.Inbox.CONTENT_URI, null, null, null, null);
                try {
                    return inbox.getCount() == 1;
                } finally {
                    inbox.close();
                }
            }
        });
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, pdu));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                host.runServices();
                return Prefs.getRequestedPin(app).length() > 0;
            }
        });
    }

    private static Intent smsIntent(String action, byte[] pdu) {
        return new Intent(action).putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
    }

    /**
     * The SMS as the radio hands it over: an SMS-DELIVER PDU (3GPP TS 23.040) from an
     * alphanumeric sender, in the GSM 7-bit alphabet (where letters, digits and spaces have their
     * ASCII codes).
     */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write((from.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // alphanumeric address
        byte[] sender = septets(from);
        pdu.write(sender, 0, sender.length);
        pdu.write(0); // protocol identifier
        pdu.write(0); // default alphabet
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = { now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0 };
        for (int field : stamp) {
            pdu.write(field % 10 << 4 | field / 10); // swapped semi-octets
        }
        pdu.write(text.length());
        byte[] body = septets(text);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /**
     * The text packed in 7-bit units.
     */
    private static byte[] septets(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7 % 8, at = i * 7 / 8;
            packed[at] |= text.charAt(i) << bit;
            if (bit > 1) {
                packed[at + 1] |= text.charAt(i) >> (8 - bit);
            }
        }
        return packed;
    }

    /**
     * On the PIN screen, whose PIN field the SMS filled: sets the password and taps OK, which
     * ends on the main screen.
     */
    private void activate(Intent pinScreen, String password) throws Exception {
        PinActivationScreen screen = Robolectric.buildActivity(PinActivationScreen.class, pinScreen).setup().get();
        assertEquals(5, ((EditText) screen.findViewById(R.id.activation_pin)).getText().length());
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.password_comfirm)).setText(password);
        screen.findViewById(R.id.ok_button).performClick();
        started(MainActivity.class);
        assertTrue(screen.isFinishing());
    }

    /**
     * Waits for a screen of the given class to be started and returns its intent; the screens
     * started before it are passed over.
     */
    private Intent started(final Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null;) {
                    if (type.getName().equals(next.getComponent().getClassName())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
