package com.talvaren.client.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talvaren.client.connect.mqtt.MqttManager;
import com.talvaren.client.test.DebugConf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.transport.HttpsTransportSE;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The debug environment switch and the staging host setting, through Connector and MqttManager.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSettingTest {

	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
			+ "<executeResponse><return><data><done>1</done></data></return></executeResponse>"
			+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void environmentSwitchFlipsConnectorAndStagingUsesTheHostSetting() throws Throwable {
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				while (in.read() != -1) {
				}
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
				byte[] body = REPLY.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		Context context = RuntimeEnvironment.getApplication();

		// A user's phone: production, nothing stored.
		assertEquals("PRODUCTION", Connector.getEnvironment(context));
		assertTrue(getProperTransport(context) instanceof HttpsTransportSE);
		assertEquals("broker.example", MqttManager.getBrokerHost(context));

		// The debug menu passes the current label and switches to staging.
		DebugConf.setNewEnvironment(context, Connector.getEnvironment(context));
		assertEquals("staging", Connector.getEnvironment(context));
		context.getSharedPreferences("debug", Context.MODE_PRIVATE).edit()
				.putString(DebugConf.KEY_STAGING_HOST, "127.0.0.1:" + server.getAddress().getPort()).commit();
		assertTrue(Connector.markAsRead(context, Collections.singletonList("7")));
		assertEquals(Collections.singletonList("POST /~devuser/app/web/public/soap/v2"), requests);
		assertEquals("127.0.0.1", MqttManager.getBrokerHost(context));

		// And back.
		DebugConf.setNewEnvironment(context, Connector.getEnvironment(context));
		assertEquals("PRODUCTION", Connector.getEnvironment(context));
		assertTrue(getProperTransport(context) instanceof HttpsTransportSE);
		assertEquals(1, requests.size());
	}

	/**
	 * The transport Connector would call with, built without calling it.
	 */
	private static Object getProperTransport(Context context) throws Exception {
		Method method = Connector.class.getDeclaredMethod("getProperTransport", Context.class);
		method.setAccessible(true);
		return method.invoke(null, context);
	}
}
