// Stand-in of the push service for the host: the REST recipients API that com.wellevik.gcm.server
// RestConnect calls, on 127.0.0.1, keeping the registrations it is given; and the sending side,
// which hands a push to the device through the GCM client replacement's RECEIVE intent.
package com.talvaren.host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The API answers under &lt;base&gt;&lt;version&gt;/&lt;api key&gt;/recipients:
 * <ul>
 * <li>PUT .../recipients with the app's JSON request: a new recipient (201) with a new id and key,
 * keeping the request's token (the GCM registration id), alias, identifier and tags;</li>
 * <li>PUT .../recipients/&lt;key&gt;: that recipient's fields replaced by the request's (200);</li>
 * <li>GET .../recipients/&lt;key&gt;: the recipient (200);</li>
 * <li>DELETE .../recipients/&lt;key&gt;/&lt;token&gt;: the recipient removed (200).</li>
 * </ul>
 * Replies are {"success":true,"data":{id, key, token, alias, identifier, tags}} as Response reads
 * them; an unknown key gives 404 {"success":false}, another path 400.
 */
public class PushServer implements HttpHandler {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** The recipients by key, each the app's last request plus its id and key. */
	private final Map<String, JSONObject> mRecipients = new LinkedHashMap<String, JSONObject>();
	private long mLastId;
	private final HttpServer mServer;

	/** Starts the API on a free port of 127.0.0.1. */
	public PushServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The API base URL to set as the app's api_base_url; the version and the rest follow it. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
	}

	/** The recipients registered now, in the order they came. */
	public synchronized List<JSONObject> getRecipients() {
		return new ArrayList<JSONObject>(mRecipients.values());
	}

	/**
	 * Sends a push to each recipient whose identifier is the one given (every recipient when null):
	 * the device gets the GCM RECEIVE intent with the extras, as GCM delivers the payload. Returns
	 * the number of recipients it went to.
	 */
	public synchronized int push(Context context, String identifier, Bundle extras) {
		int sent = 0;
		for (JSONObject recipient : mRecipients.values()) {
			if (identifier == null || identifier.equals(recipient.optString("identifier"))) {
				context.sendBroadcast(new Intent(GCM_RECEIVE).setPackage(context.getPackageName())
						.addCategory(context.getPackageName()).putExtras(extras));
				sent++;
			}
		}
		return sent;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status;
		String reply;
		try {
			synchronized (this) {
				List<String> path = Arrays.asList(exchange.getRequestURI().getPath().split("/"));
				int at = path.indexOf("recipients");
				String key = path.size() > at + 1 ? path.get(at + 1) : null;
				String method = exchange.getRequestMethod();
				JSONObject recipient = key == null ? null : mRecipients.get(key);
				if (at < 0 || (key == null && !method.equals("PUT"))) {
					status = 400;
				} else if (key != null && recipient == null) {
					status = 404;
				} else if (method.equals("PUT")) {
					JSONObject request = new JSONObject(read(exchange.getRequestBody()));
					status = key == null ? 201 : 200;
					if (key == null) {
						key = UUID.randomUUID().toString();
						request.put("id", ++mLastId).put("key", key);
					} else {
						request.put("id", recipient.getLong("id")).put("key", key);
					}
					mRecipients.put(key, recipient = request);
				} else if (method.equals("GET")) {
					status = 200;
				} else if (method.equals("DELETE")) {
					status = 200;
					mRecipients.remove(key);
				} else {
					status = 400;
				}
				JSONObject json = new JSONObject().put("success", status < 300);
				if (status < 300) {
					json.put("data", new JSONObject().put("id", recipient.getLong("id"))
							.put("key", recipient.getString("key"))
							.put("token", recipient.optString("token"))
							.put("alias", recipient.optString("alias"))
							.put("identifier", recipient.optString("identifier"))
							.put("tags", recipient.optJSONArray("tags") == null ? new JSONArray()
									: recipient.getJSONArray("tags")));
				}
				reply = json.toString();
			}
		} catch (Exception e) {
			status = 400;
			reply = "{\"success\":false}";
		}
		byte[] bytes = reply.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), UTF8);
	}
}
