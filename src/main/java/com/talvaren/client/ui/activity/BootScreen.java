package com.talvaren.client.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvaren.client.App;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.boot.AlmostThereFragment;
import com.talvaren.client.ui.fragment.boot.BootFragment;
import com.talvaren.client.ui.fragment.boot.ForgotPasswordFragment;
import com.talvaren.client.ui.fragment.boot.LoginFragment;
import com.talvaren.client.ui.fragment.boot.RegistrationFlow;

/**
 * The launcher. A logged-in user goes on to MainActivity; otherwise it hosts the boot fragments,
 * BootFragment as the root and the later steps on the back stack.
 */
public class BootScreen extends HolaBaseActivity implements RegistrationFlow {

    /**
     * True until BootFragment has asked once, on a fresh start only.
     */
    private boolean mFastForward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_fragment_container);

        // After recreation the fragment manager restores the boot fragments and their back stack.
        if (savedInstanceState == null) {
            mFastForward = true;
            // A pending request (a PIN asked for earlier) prefills its number.
            String[] prefilled = null;
            if (Prefs.hasPendingRequestAction(this)) {
                prefilled = Prefs.getRequestAddressSplitted(this);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, BootFragment.newInstance(prefilled), BootFragment.TAG).commit();
            showLogoutReason();
        }
    }

    /**
     * Whether BootFragment may submit a pending request by itself. True once per fresh start, so
     * coming back to BootFragment does not submit again.
     */
    public boolean shouldFastForward() {
        final boolean fastForward = mFastForward;
        mFastForward = false;
        return fastForward;
    }

    @Override
    public void navigateTo(String[] msisdn, int screenNumber) {
        switch (screenNumber) {
            case SHOW_ACTIVATION:
                Open.startPinActivation(this);
                break;
            case SHOW_LOGIN:
                showStep(LoginFragment.newInstance(msisdn));
                break;
            case SHOW_REGISTER:
                showStep(AlmostThereFragment.newInstance());
                break;
        }
    }

    @Override
    public void onForgotPasswordClicked(String[] loginAddress) {
        showStep(ForgotPasswordFragment.newInstance(loginAddress));
    }

    private void showStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    /**
     * Shows why the user was logged out, once.
     */
    private void showLogoutReason() {
        final int message;
        switch (Prefs.getLogoutReason(this)) {
            case Prefs.REASON_NEW_API:
                message = R.string.logout_reason_new_api;
                break;
            case Prefs.REASON_BANNEDMSISDN:
                message = R.string.banned_msisdn_details;
                break;
            case Prefs.REASON_NOT_AUTHORIZED:
                message = R.string.not_authorized;
                break;
            case Prefs.REASON_SWITCH_ENVIRONMENT:
                message = R.string.logout_reason_switch_environment;
                break;
            case Prefs.REASON_DELETE_ACCOUNT:
                message = R.string.logout_reason_delete_account;
                break;
            case Prefs.REASON_DEBUG:
                message = R.string.logout_reason_debug;
                break;
            case Prefs.REASON_DELETE_DEVICE:
                message = R.string.logout_reason_delete_device;
                break;
            default:
                return;
        }
        Prefs.setKickReason(this, Prefs.REASON_NONE);
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
}
