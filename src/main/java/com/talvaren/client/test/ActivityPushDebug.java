package com.talvaren.client.test;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvaren.client.ui.HolaBaseActivity;
import com.wellevik.gcm.WelleVik;

/**
 * Debug screen: the push library's status, device key and init values, and the server
 * environment the app uses.
 */
public class ActivityPushDebug extends HolaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final StringBuilder text = new StringBuilder();
        text.append(WelleVik.getStatus(this)).append("\n\n");
        text.append("Device key: ").append(WelleVik.getDeviceKey(this)).append('\n');
        text.append("Can receive push: ").append(WelleVik.canReceivePush(this)).append("\n\n");
        text.append(WelleVik.logInitValues(this)).append('\n');
        text.append("App environment: ")
                .append(DebugConf.getConnectionEnvironment(this) ? "production" : "development").append('\n');

        final TextView view = new TextView(this);
        view.setText(text);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);
    }
}
