package com.talvaren.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvaren.client.App;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.ui.dialog.ErrorDialogFragment;
import com.talvaren.client.ui.fragment.preference.MainPreferenceFragment;
import com.talvaren.client.ui.fragment.preference.PreferencesActivity;
import com.talvaren.client.util.HolaUtils;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The account's own screens, opened from the settings: changing the password and deleting
 * the account, which logs the user out and wipes the phone's copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AccountSettingsTest {
    private static final String[] NUMBER = { "30", "6912345678" };

    private Application app;
    private Host host;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        host = Host.get();
        host.soap.backend.addAccount(NUMBER[0] + NUMBER[1], "secret1");
        assertTrue(Connector.logIn(app, NUMBER, "secret1"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void changePasswordChecksItThenSetsIt() throws Throwable {
        final ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                open(MainPreferenceFragment.KEY_CHANGE_PASSWORD)).setup().get();
        EditText password = (EditText) screen.findViewById(R.id.changepassword_newpassword);
        EditText retype = (EditText) screen.findViewById(R.id.changepassword_retypepassword);

        // Each rule is told in turn, and nothing is sent.
        assertEquals(app.getString(R.string.change_password_empty), change(screen, "secret9", ""));
        assertEquals(app.getString(R.string.passwords_dont_match), change(screen, "secret9", "secret8"));
        assertEquals(app.getString(R.string.password_six_chars), change(screen, "short", "short"));

        password.setText("secret9");
        retype.setText("secret9");
        screen.findViewById(R.id.changepassword_btn_change).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(app.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
        assertTrue(Connector.logIn(app, NUMBER, "secret9"));
    }

    @Test
    public void leavingWhileThePasswordChangesEndsQuietly() throws Throwable {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        change(controller.get(), "secret9", "secret9");

        // The screen is gone before the server answers.
        controller.pause().stop().destroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Connector.logIn(app, NUMBER, "secret9"));
    }

    @Test
    public void deleteAccountLogsOutAndWipesThePhonesCopy() throws Throwable {
        HolaUtils.saveRegisteredNumbers(app, Collections.singleton("+306900000002"));
        final DeleteAccountActivity screen = Robolectric.buildActivity(DeleteAccountActivity.class,
                open(MainPreferenceFragment.KEY_DELETE_ACCOUNT)).setup().get();
        EditText password = (EditText) screen.findViewById(R.id.deletepassword_et_password);

        screen.findViewById(R.id.deletepassword_btn_delete).performClick();
        assertEquals(app.getString(R.string.deleteaccount_no_password), ShadowToast.getTextOfLatestToast());

        // A wrong password, once confirmed, is refused by the server.
        password.setText("secret2");
        confirm(screen);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.getMessageTag(435)) != null;
            }
        });
        DialogFragment error = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(ErrorDialogFragment.getMessageTag(435));
        assertEquals(app.getString(R.string.invalid_password),
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
        error.getDialog().dismiss();
        assertTrue(App.isLoggedIn());

        while (shadowOf(app).getNextStartedService() != null) {
        }
        password.setText("secret1");
        confirm(screen);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing() && HolaUtils.getRegisteredNumbers(app).isEmpty();
            }
        });
        assertFalse(App.isLoggedIn());
        assertEquals(Prefs.REASON_DELETE_ACCOUNT, Prefs.getLogoutReason(app));
        assertEquals(BootScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Connector.ACCOUNT_NOT_FOUND, (int) Connector.getAccountStatus(app, NUMBER));

        // What reaches the phone meanwhile is wiped by the unsync service, which follows.
        HolaUtils.saveRegisteredNumbers(app, Collections.singleton("+306900000003"));
        host.runServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Prefs.getPendingUnsync(app);
            }
        });
        assertTrue(HolaUtils.getRegisteredNumbers(app).isEmpty());
    }

    @Test
    public void sessionEndedOnTheServerLogsOutOnceAcknowledged() throws Throwable {
        final ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The account logs this phone out from elsewhere.
        Connector.logOut(app);

        change(screen, "secret9", "secret9");
        final String tag = ErrorDialogFragment.getMessageTag(5);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        DialogFragment error = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals(app.getString(R.string.not_authorized),
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(App.isLoggedIn());

        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.isLoggedIn());
        assertTrue(screen.isFinishing());
        Intent boot = shadowOf(screen).getNextStartedActivity();
        assertEquals(BootScreen.class.getName(), boot.getComponent().getClassName());
        Robolectric.buildActivity(BootScreen.class, boot).setup();
        assertEquals(app.getString(R.string.not_authorized), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Taps the settings entry of the key and returns the screen it starts.
     */
    private Intent open(String key) {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        MainPreferenceFragment main = (MainPreferenceFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_holder);
        ListView list = (ListView) main.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == main.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Types the two passwords, taps Change and returns the message shown.
     */
    private static String change(ChangePasswordActivity screen, String password, String retype) {
        ((EditText) screen.findViewById(R.id.changepassword_newpassword)).setText(password);
        ((EditText) screen.findViewById(R.id.changepassword_retypepassword)).setText(retype);
        screen.findViewById(R.id.changepassword_btn_change).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Taps Delete and OK in the confirmation.
     */
    private static void confirm(DeleteAccountActivity screen) {
        screen.findViewById(R.id.deletepassword_btn_delete).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.delete_account_comfirmation),
                ((TextView) confirmation.findViewById(android.R.id.message)).getText().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
