package com.talvaren.client;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.host.HostApp;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app started in a new process on the host (HostApp): no database helper is left open by an
 * earlier test of the same run.
 */
public class FreshApp extends HostApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(HolaDBHelper.class, "sInstance", null);
        super.onCreate();
    }
}
