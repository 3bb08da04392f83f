package com.talvaren.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.ui.fragment.boot.BootFragment;
import com.talvaren.client.ui.fragment.boot.LoginFragment;
import com.talvaren.client.ui.fragment.boot.RegistrationFlow;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.host.ContactsStore;
import com.talvaren.host.SoapServer;
import com.talvaren.host.TelephonyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start and a forced logout: the launcher routes a new user to the boot steps; a
 * kick closes the open screens and the boot screen tells why.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String[] NUMBER = { "30", "6912345678" };

    private Application app;
    private SoapServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TelephonyStore.register();
        ContactsStore.register();
        server = SoapServer.start();
        server.pointAt(app);
        server.backend.addAccount("306912345678", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newUserGetsBootFragmentAndItsSteps() {
        BootScreen boot = Robolectric.buildActivity(BootScreen.class).setup().get();

        assertFalse(boot.isFinishing());
        assertTrue(current(boot) instanceof BootFragment);
        // The country rows are drawn from the ISO and dial codes.
        Spinner countries = (Spinner) boot.findViewById(R.id.spinner_prefixes);
        String row = ((TextView) countries.getSelectedView()).getText().toString();
        assertFalse(row.contains("null"));

        // A known number goes on to the login step; Back returns to the number.
        boot.navigateTo(NUMBER, RegistrationFlow.SHOW_LOGIN);
        boot.getSupportFragmentManager().executePendingTransactions();
        assertTrue(current(boot) instanceof LoginFragment);
        boot.onBackPressed();
        boot.getSupportFragmentManager().executePendingTransactions();
        assertTrue(current(boot) instanceof BootFragment);

        // A pending verification goes to PIN activation.
        boot.navigateTo(NUMBER, RegistrationFlow.SHOW_ACTIVATION);
        assertEquals(PinActivationScreen.class.getName(),
                shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void kickClosesScreensAndBootScreenTellsWhy() throws Throwable {
        assertTrue(Connector.logIn(app, NUMBER, "secret1"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The prompt opens over the main screen.
        main.pause();
        BuyCreditsPrompt prompt = Robolectric.buildActivity(BuyCreditsPrompt.class).setup().get();

        HolaUtils.kickUser(app, Prefs.REASON_NOT_AUTHORIZED);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.get().isFinishing());
        assertTrue(prompt.isFinishing());
        // The screen in front opens the boot screen, which shows the reason once.
        Intent next = shadowOf(prompt).getNextStartedActivity();
        assertEquals(BootScreen.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(BootScreen.class, next).setup();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(reason);
        assertEquals(app.getString(R.string.not_authorized),
                ((TextView) reason.findViewById(android.R.id.message)).getText().toString());
        assertEquals(Prefs.REASON_NONE, Prefs.getLogoutReason(app));
    }

    private static Object current(BootScreen boot) {
        return boot.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
