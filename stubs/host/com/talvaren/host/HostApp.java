// Stand-in for the host: the app's process as the phone starts it, with the phone and the network
// ready (Host) before App.onCreate runs. Robolectric creates it for @Config(application =
// HostApp.class).
package com.talvaren.host;

import com.talvaren.client.App;

import java.io.IOException;

public class HostApp extends App {

	@Override
	public void onCreate() {
		try {
			Host.start(this);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
