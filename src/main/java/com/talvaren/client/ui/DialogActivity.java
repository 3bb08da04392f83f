package com.talvaren.client.ui;

import android.os.Bundle;
import android.view.Window;

/**
 * A HolaBaseActivity shown as a floating window, without title or action bar. Its manifest entry
 * gives it a dialog theme.
 */
public class DialogActivity extends HolaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
