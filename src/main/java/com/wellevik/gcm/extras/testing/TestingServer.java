/*
 * Test hooks for the server side: the same URL and version switch as the client hook, which forces
 * re-registration when either value changes, plus a flag stored in C2DM preferences that
 * Request.addLibraryData later sends as the "debug" field.
 */
package com.wellevik.gcm.extras.testing;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.gcm.extras.C2DMPreferences;

public class TestingServer {

    public static void setPMAConnectivityURLs(Context context, String api_base_url, String api_version) {

        String old_api_base_url = C2DMPreferences.getC2DMString(context, "api_base_url");
        String old_api_version = C2DMPreferences.getC2DMString(context, "api_version");

        // Save new api urls
        C2DMPreferences.setC2DMString(context, "api_base_url", api_base_url);
        C2DMPreferences.setC2DMString(context, "api_version", api_version);

        // Compare if they change
        if (! (old_api_base_url.equals(api_base_url) && old_api_version.equals(api_version) )) {
            // Reset registerED flag, so we force register next time
            GCMRegistrar.invalidateRegistrationDueToChanges(context);
        }
    }

    public static void setPMAAPIDebugable(Context context, boolean api_debugable) {
        C2DMPreferences.setAPIDebugable(context, api_debugable);
    }
}
