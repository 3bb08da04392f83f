/*
 * Lets the preferences activity hand activity results to the page currently shown.
 */
package com.talvaren.client.ui.fragment.preference;

import android.content.Intent;

public interface PreferenceActivityCallbacks {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
