package com.talvaren.client.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talvaren.client.R;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.fragment.boot.ActivatePinFragment;

/**
 * Hosts ActivatePinFragment. Declared singleTop: a new start, such as a PIN picked up from an
 * SMS, reaches the running screen through onNewIntent.
 */
public class PinActivationScreen extends HolaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ActivatePinFragment.newInstance(), ActivatePinFragment.TAG).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The fragment reads the request from Prefs only in onStart, which a new intent does not
        // always run again.
        ActivatePinFragment fragment = (ActivatePinFragment) getSupportFragmentManager()
                .findFragmentByTag(ActivatePinFragment.TAG);
        if (fragment != null) {
            fragment.refreshCredentials();
        }
    }
}
