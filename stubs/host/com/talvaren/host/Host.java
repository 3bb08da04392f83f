// Stand-in of the phone and the network for the host, in one place: the phone's stores, the
// servers on 127.0.0.1 (backend SOAP, MQTT broker, push API), the app's settings pointed at them,
// the default SMS app and the SIM's country; the system's part for the app's services (running
// those it starts, answering its binds, reporting the running ones to the ActivityManager); the
// radio; and the main looper's clock kept with the time the phone runs.
// HostApp does this before App starts; the start and tests reuse it.
package com.talvaren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.talvaren.client.connect.Connector;
import com.wellevik.gcm.extras.testing.TestingClient;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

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
	private final Map<Service, Integer> mStartIds = new HashMap<Service, Integer>();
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
	 * makes the app the default SMS app and gives the SIM its country, answers the app's binds to
	 * its services and gives the phone its radio. Needs no started application, so HostApp can
	 * call it before App.onCreate.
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
		sCurrent.answerBinds();
		// The radio, for sending through the SIM: SmsManager asks the SMS service only for the
		// subscription (0) and whether it is IMS (no); Robolectric's SmsManager takes the rest.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("asBinder")) {
							return new Binder();
						}
						return method.getReturnType() == boolean.class ? (Object) false : 0;
					}
				}));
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
		mStartIds.clear();
		reportRunning();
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
			Service service = service(name, intent);
			// A new start: a stopSelf before it (which Robolectric keeps) no longer stops the service.
			ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
			ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
			mStartIds.put(service, ++mLastStartId);
			service.onStartCommand(intent, 0, mLastStartId);
		}
		reportRunning();
	}

	/** The running instance of the service, created first if it does not run yet. */
	private Service service(String name, Intent intent) {
		Service service = mServices.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			mServices.put(name, service);
		}
		return service;
	}

	/**
	 * The system's part of binding: a bind to one of the app's services is answered with a binder
	 * that is the service's own (its onBind) once the app reaches it, the service created then if
	 * it does not run yet.
	 */
	private void answerBinds() {
		ServiceInfo[] services;
		try {
			services = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_SERVICES).services;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		for (ServiceInfo info : services) {
			final String name = info.name;
			final Intent intent = new Intent().setClassName(mApp, name);
			shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder() {
				@Override
				public IInterface queryLocalInterface(String descriptor) {
					IInterface local = service(name, intent).onBind(intent).queryLocalInterface(descriptor);
					reportRunning();
					return local;
				}
			});
		}
	}

	/**
	 * Tells the ActivityManager the app's running services: those created, unless the service
	 * stopped itself since its last start (stopSelf, or stopSelf with that start's id).
	 */
	private void reportRunning() {
		List<RunningServiceInfo> running = new ArrayList<RunningServiceInfo>();
		for (Service service : mServices.values()) {
			ShadowService shadow = shadowOf(service);
			int last = mStartIds.containsKey(service) ? mStartIds.get(service) : 0;
			if (!shadow.isStoppedBySelf() || (shadow.getStopSelfId() != 0 && shadow.getStopSelfId() != last)) {
				RunningServiceInfo info = new RunningServiceInfo();
				info.service = new ComponentName(mApp, service.getClass());
				info.started = last != 0;
				running.add(info);
			}
		}
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/**
	 * Lets the phone run for about the given time: the main looper's work, its clock moved on by
	 * the time that passed, so that work posted with a delay comes due; the services started
	 * meanwhile, and what the app's own threads post back.
	 */
	public void run(long millis) throws InterruptedException {
		long last = System.currentTimeMillis(), end = last + millis;
		do {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
			last = now;
			runServices();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idleFor(System.currentTimeMillis() - last, TimeUnit.MILLISECONDS);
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
