package com.talvaren.client.ui.fragment.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.entity.Country;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.host.Backend;
import com.talvaren.host.SoapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The job "check number" against the backend stand-in: BootFragment's check of a new number,
 * the registration and its PIN, activation, and a login with a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckNumberTest {
    private static final String[] NUMBER = { "30", "6912345678" };

    private Application app;
    private SoapServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SoapServer.start();
        // Staging, at the stand-in.
        DebugConf.setNewEnvironment(app, Connector.getEnvironment(app));
        app.getSharedPreferences("debug", Context.MODE_PRIVATE).edit()
                .putString(DebugConf.KEY_STAGING_HOST, server.getHost()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checkNumberRegistersNewNumberThenRejectsWrongPassword() throws Throwable {
        assertEquals(Connector.ACCOUNT_NOT_FOUND, (int) Connector.getAccountStatus(app, NUMBER));

        // The user picks the country, types the number and taps OK.
        BootScreen boot = Robolectric.buildActivity(BootScreen.class).setup().get();
        Spinner countries = (Spinner) boot.findViewById(R.id.spinner_prefixes);
        for (int i = 0; i < countries.getCount(); i++) {
            if (((Country) countries.getItemAtPosition(i)).country_code.replaceAll("[^0-9]", "").equals(NUMBER[0])) {
                countries.setSelection(i);
            }
        }
        ((EditText) boot.findViewById(R.id.edit_inputNumber)).setText(NUMBER[1]);
        boot.findViewById(R.id.loginBtn).performClick();
        for (int i = 0; i < 200 && !(current(boot) instanceof AlmostThereFragment); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(current(boot) instanceof AlmostThereFragment);

        // The registration sent the PIN to the number.
        List<Backend.Sms> sms = server.backend.takeSms();
        assertEquals(1, sms.size());
        assertEquals("+306912345678", sms.get(0).to);
        Matcher pin = Pattern.compile(" ([0-9]{4,5})$").matcher(sms.get(0).text);
        assertTrue(pin.find());

        assertTrue(Connector.activateAccount(app, NUMBER, pin.group(1), "secret1"));
        assertEquals(Connector.ACCOUNT_NORMAL, (int) Connector.getAccountStatus(app, NUMBER));

        try {
            Connector.logIn(app, NUMBER, "secret2");
            fail();
        } catch (SoapFaultException e) {
            assertEquals(3, e.getErrors().get(0).getErrorID());
        }
    }

    private static Object current(BootScreen boot) {
        return boot.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
