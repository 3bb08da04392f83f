package com.talvaren.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.ui.activity.BuyCreditsPrompt;
import com.talvaren.client.ui.activity.QueuedTask;
import com.talvaren.client.ui.dialog.ErrorDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules every screen rests on: server errors shown once each, and work queued for the next
 * resume.
 */
@RunWith(RobolectricTestRunner.class)
public class HolaBaseActivityTest {

    @Test
    public void displayErrorsShowsEachErrorOnceAndAgainAfterDismissal() {
        ActivityController<BuyCreditsPrompt> controller = Robolectric.buildActivity(BuyCreditsPrompt.class).setup();
        HolaBaseActivity host = controller.get();
        FragmentManager fm = host.getSupportFragmentManager();
        String tag = ErrorDialogFragment.getMessageTag(480);

        assertFalse(host.displayErrors(null));
        assertTrue(host.displayErrors(new SoapFaultError(480, "invalid")));
        assertFalse(host.displayErrors(new SoapFaultError(480, "invalid")));
        assertTrue(host.displayErrors(new SoapFaultError(435, "password")));

        ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag(tag));

        // A task finishing after the screen saved its state still shows its error.
        controller.pause().saveInstanceState(new Bundle()).stop();
        assertTrue(host.displayErrors(new SoapFaultError(480, "invalid")));
        assertNotNull(fm.findFragmentByTag(tag));
    }

    @Test
    public void resumedTaskRunsOnceOnTheNextResume() {
        ActivityController<BuyCreditsPrompt> controller = Robolectric.buildActivity(BuyCreditsPrompt.class).setup();
        final int[] runs = { 0 };
        controller.get().addOnActivityResumedTask(new QueuedTask() {
            @Override
            public void execute() {
                runs[0]++;
            }
        });
        assertEquals(0, runs[0]);
        controller.pause().resume();
        assertEquals(1, runs[0]);
        controller.pause().resume();
        assertEquals(1, runs[0]);
    }
}
