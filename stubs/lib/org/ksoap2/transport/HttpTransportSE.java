/*
 * Replacement of the ksoap2 library (org.ksoap2), written for this app from its callers.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts a SOAP 1.1 envelope to a URL and reads the reply into the envelope. A reply with HTTP 500
 * is read too, so that its fault reaches bodyIn; any other status but 200 is an IOException.
 */
public class HttpTransportSE {

	/** Keeps requestDump and responseDump when set. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	private final String url;
	private final int timeout;
	private String xmlVersionTag = "";

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/** Text written before the envelope, such as the XML declaration. */
	public void setXmlVersionTag(String tag) {
		xmlVersionTag = tag;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException,
			XmlPullParserException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(xmlVersionTag.getBytes("UTF-8"));
		KXmlSerializer writer = new KXmlSerializer();
		writer.setOutput(out, "UTF-8");
		envelope.write(writer);
		writer.flush();
		byte[] request = out.toByteArray();
		requestDump = debug ? new String(request, "UTF-8") : null;

		ServiceConnection connection = getServiceConnection();
		try {
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream os = connection.openOutputStream();
			os.write(request);
			os.close();

			int status = connection.getResponseCode();
			InputStream is = status == 200 ? connection.openInputStream()
					: status == 500 ? connection.getErrorStream() : null;
			if (is == null) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			try {
				if (debug) {
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = is.read(buffer)) != -1;) {
						reply.write(buffer, 0, n);
					}
					responseDump = new String(reply.toByteArray(), "UTF-8");
					is.close();
					is = new ByteArrayInputStream(reply.toByteArray());
				}
				XmlPullParser parser = new KXmlParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(is, null);
				envelope.parse(parser);
			} finally {
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * A new connection to this transport's URL.
	 */
	public ServiceConnection getServiceConnection() throws IOException {
		return new ServiceConnection(url, timeout);
	}
}
