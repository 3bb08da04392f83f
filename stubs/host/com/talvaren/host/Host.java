// Stand-in of the phone and the network for the host, in one place: the phone's stores, the
// servers on 127.0.0.1 (backend SOAP, MQTT broker, push API), the app's settings pointed at them,
// the default SMS app and the SIM's country; and the system's part of running the services the
// app starts. HostApp does this before App starts; the start and tests reuse it.
package com.talvaren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.talvaren.client.connect.Connector;
import com.wellevik.gcm.extras.testing.TestingClient;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Host {

	/** The port MqttService connects to on the broker host. */
	public static final int MQTT_PORT = 1883;
	/** The push API version the app asks for (RestConnect's own default). */
	public static final String PUSH_API_VERSION = "2";
	/** The SIM's country. */
	public static final String SIM_COUNTRY = "gr";

	private static Host sCurrent;

	public final TelephonyStore telephony;
	public final ContactsStore contacts;
	public final SoapServer soap;
	public final PushServer push;
	public final Server broker;

	private final Application mApp;
	private final Map<String, Service> mServices = new HashMap<String, Service>();
	private int mLastStartId;

	private Host(Application app) throws IOException {
		mApp = app;
		telephony = register(app, new TelephonyStore(), TelephonyStore.AUTHORITIES);
		contacts = register(app, new ContactsStore(), ContactsContract.AUTHORITY);
		soap = SoapServer.start();
		push = new PushServer();
		broker = new Server();
		Properties config = new Properties();
		config.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
		config.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(MQTT_PORT));
		config.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
		config.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		config.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
		waitForPort(MQTT_PORT);
		broker.startServer(config);
	}

	/**
	 * Does the host's part for the app: registers the SMS/MMS and contacts stores, starts the
	 * servers, points the staging environment (SOAP endpoint and broker) and the push API at them,
	 * makes the app the default SMS app and gives the SIM its country. Needs no started
	 * application, so HostApp can call it before App.onCreate.
	 */
	public static Host start(Application app) throws IOException {
		sCurrent = new Host(app);
		sCurrent.soap.pointAt(app);
		TestingClient.setPMAConnectivityURLs(app, sCurrent.push.getBaseUrl(), PUSH_API_VERSION);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso(SIM_COUNTRY);
		shadowOf(tm).setNetworkCountryIso(SIM_COUNTRY);
		connect((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		return sCurrent;
	}

	/** The host started last, null after stop. */
	public static Host get() {
		return sCurrent;
	}

	/** Stops the app's running services and the servers. */
	public void stop() {
		for (Service service : mServices.values()) {
			service.onDestroy();
		}
		mServices.clear();
		broker.stopServer();
		push.stop();
		soap.stop();
		sCurrent = null;
	}

	/**
	 * The system's part: runs each service the app started since the last call, as the system
	 * would, one instance per service created on its first start and given each start
	 * (onStartCommand; an IntentService hands the work to its own thread).
	 */
	public void runServices() {
		for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null;) {
			String name;
			if (intent.getComponent() != null) {
				name = intent.getComponent().getClassName();
			} else {
				ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
				if (info == null) {
					continue;
				}
				name = info.serviceInfo.name;
			}
			Service service = mServices.get(name);
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				mServices.put(name, service);
			}
			service.onStartCommand(intent, 0, ++mLastStartId);
		}
	}

	/**
	 * Lets the phone run for about the given time: the main looper's work, the services started
	 * meanwhile, and what the app's own threads post back.
	 */
	public void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The phone's networks, Wi-Fi in use and mobile data, both connected and named as the platform
	 * names them (Robolectric's own have no names).
	 */
	private static void connect(ConnectivityManager cm) {
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0, "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	private static NetworkInfo network(int type, int subType, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Registers a store for its authorities (';'-separated) without a started application. */
	private static <T extends ContentProvider> T register(Context context, T provider, String authorities) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authorities;
		provider.attachInfo(context, info);
		for (String authority : authorities.split(";")) {
			ShadowContentResolver.registerProviderInternal(authority, provider);
		}
		return provider;
	}

	/**
	 * MqttService's port is fixed: another run on this machine may hold it for a while, so wait
	 * (at most a minute) until it is free.
	 */
	private static void waitForPort(int port) throws IOException {
		for (int i = 0;; i++) {
			try {
				new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
				return;
			} catch (BindException e) {
				if (i == 600) {
					throw e;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}
}
