package com.talvaren.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;

import com.talvaren.client.R;
import com.talvaren.client.VersionCodes;
import com.talvaren.client.receiver.Incoming;
import com.talvaren.client.ui.fragment.EnableDefaultSMSFragment;
import com.talvaren.client.ui.fragment.TwoBaseUpgradeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Becoming the default SMS app: the prompt (DefaultSMSAppActivity with
 * DefaultSMSPromptFragment) and the upgrade's EnableDefaultSMSFragment ask the system, and move on
 * once the user has made the app the default.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultSmsAppTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Incoming.setUp(app);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
    }

    /** Checks that the system's change-default dialog was asked for, for this app. */
    private void askedTheSystem() {
        Intent change = shadowOf(app).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void promptAsksTheSystemAndClosesOnceDefault() {
        ActivityController<DefaultSMSAppActivity> controller = Robolectric.buildActivity(DefaultSMSAppActivity.class).setup();
        DefaultSMSAppActivity prompt = controller.get();
        prompt.findViewById(R.id.learn_more).performClick();
        assertEquals(ProductTour.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        prompt.findViewById(R.id.btn_enable).performClick();
        askedTheSystem();

        // The user declines: the prompt stays.
        controller.pause().resume();
        assertFalse(prompt.isFinishing());
        // The user accepts.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        controller.pause().resume();
        assertTrue(prompt.isFinishing());

        // "Later" closes it.
        prompt = Robolectric.buildActivity(DefaultSMSAppActivity.class).setup().get();
        prompt.findViewById(R.id.btn_later).performClick();
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void upgradeWaitsForTheDefaultApp() {
        ActivityController<TwoBaseUpgradeActivity> controller = Robolectric.buildActivity(TwoBaseUpgradeActivity.class,
                new Intent(app, TwoBaseUpgradeActivity.class)
                        .putExtra(TwoBaseUpgradeActivity.EXTRA_VERSION_TO_UPGRADE_TO, VersionCodes.TWO_DB)).setup();
        TwoBaseUpgradeActivity upgrade = controller.get();
        assertTrue(upgrade.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof EnableDefaultSMSFragment);
        upgrade.findViewById(R.id.btn_make_default).performClick();
        askedTheSystem();

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        controller.pause().resume();
        assertTrue(upgrade.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof TwoBaseUpgradeFragment);
    }
}
