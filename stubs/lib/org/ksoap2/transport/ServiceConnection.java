/*
 * Replacement of the ksoap2 library (org.ksoap2), written for this app from its callers.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;

/**
 * One HTTP connection to the service, over HttpURLConnection (HTTPS for an https URL).
 */
public class ServiceConnection {

	private final HttpURLConnection connection;

	public ServiceConnection(String url, int timeout) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
	}

	void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}

	void setFixedLengthStreamingMode(int length) {
		connection.setFixedLengthStreamingMode(length);
	}

	OutputStream openOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	InputStream openInputStream() throws IOException {
		return connection.getInputStream();
	}

	void disconnect() {
		connection.disconnect();
	}

	/**
	 * The body of an error reply, or null.
	 */
	public InputStream getErrorStream() throws IOException {
		return connection.getErrorStream();
	}

	/**
	 * The reply's headers, one HeaderProperty per value; the status line has a null key.
	 */
	public List<HeaderProperty> getResponseProperties() throws IOException {
		List<HeaderProperty> properties = new ArrayList<HeaderProperty>();
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			for (String value : field.getValue()) {
				properties.add(new HeaderProperty(field.getKey(), value));
			}
		}
		return properties;
	}
}
