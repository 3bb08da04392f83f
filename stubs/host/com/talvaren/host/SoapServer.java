/*
 * Stand-in for the host: the app's backend SOAP server. One HTTP endpoint on 127.0.0.1 that reads
 * the SOAP 1.1 "execute" envelope Connector sends and answers executeResponse/return, or a SOAP
 * fault (HTTP 500) with detail/error_id. The functions and their state live in Backend.
 */
package com.talvaren.host;

import android.content.Context;

import com.talvaren.client.connect.Connector;
import com.talvaren.client.test.DebugConf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapServer implements HttpHandler {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String ENVELOPE_OPEN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>";
	private static final String ENVELOPE_CLOSE = "</env:Body></env:Envelope>";

	/** The accounts, messages and functions behind the endpoint. */
	public final Backend backend = new Backend();

	private final HttpServer mServer;

	private SoapServer(HttpServer server) {
		mServer = server;
	}

	/**
	 * Starts the endpoint on a free port of 127.0.0.1. Every path answers, so the path Connector
	 * appends to the host does not matter.
	 */
	public static SoapServer start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		SoapServer server = new SoapServer(http);
		http.createContext("/", server);
		http.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** host:port, the form the staging host setting takes. */
	public String getHost() {
		return "127.0.0.1:" + getPort();
	}

	/** Switches the app to its staging environment and points the staging host at this server. */
	public void pointAt(Context app) {
		DebugConf.setNewEnvironment(app, Connector.getEnvironment(app));
		app.getSharedPreferences("debug", Context.MODE_PRIVATE).edit()
				.putString(DebugConf.KEY_STAGING_HOST, getHost()).commit();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status;
		try {
			Xml request = parse(exchange.getRequestBody()).find("request");
			if (request == null) {
				throw new Backend.Fault(1, "No request in the envelope");
			}
			Xml ret = backend.execute(request);
			StringBuilder out = new StringBuilder(ENVELOPE_OPEN).append("<executeResponse>");
			ret.write(out);
			reply = out.append("</executeResponse>").append(ENVELOPE_CLOSE).toString();
			status = 200;
		} catch (Backend.Fault f) {
			reply = fault("env:Client", f);
			status = 500;
		} catch (Exception e) {
			reply = fault("env:Server", new Backend.Fault(1, String.valueOf(e)));
			status = 500;
		}
		byte[] bytes = reply.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/** One error gives its own error_id; several give error_id 2 with an errors list. */
	private static String fault(String code, Backend.Fault f) {
		Xml detail = new Xml("detail");
		if (f.errors.size() == 1) {
			detail.add("error_id", f.errors.get(0).id);
		} else {
			detail.add("error_id", 2);
			Xml errors = new Xml("errors");
			for (Backend.Failure e : f.errors) {
				errors.add(new Xml("error").add("error_id", e.id).add("error_description", e.description));
			}
			detail.add(errors);
		}
		StringBuilder out = new StringBuilder(ENVELOPE_OPEN).append("<env:Fault>");
		new Xml("faultcode").text(code).write(out);
		new Xml("faultstring").text(f.getMessage()).write(out);
		detail.write(out);
		return out.append("</env:Fault>").append(ENVELOPE_CLOSE).toString();
	}

	private static Xml parse(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(buf.toByteArray())).getDocumentElement();
		return toXml(root);
	}

	/** Prefixes are dropped: elements are known by their local names. */
	private static Xml toXml(Element e) {
		String name = e.getTagName();
		Xml x = new Xml(name.substring(name.indexOf(':') + 1));
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				x.add(toXml((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		return x.text(text.toString());
	}

	/** An element of a request or a reply: its name, its text and its child elements in order. */
	public static final class Xml {
		public final String name;
		public String text = "";
		public final List<Xml> children = new ArrayList<Xml>();

		public Xml(String name) {
			this.name = name;
		}

		public Xml text(String text) {
			this.text = text == null ? "" : text;
			return this;
		}

		public Xml add(String name, Object value) {
			return add(new Xml(name).text(value == null ? null : String.valueOf(value)));
		}

		public Xml add(Xml child) {
			children.add(child);
			return this;
		}

		public Xml child(String name) {
			for (Xml x : children) {
				if (x.name.equals(name)) {
					return x;
				}
			}
			return null;
		}

		/** The text of the named child, or null when there is none. */
		public String get(String name) {
			Xml x = child(name);
			return x == null ? null : x.text;
		}

		/** The children of the named child, empty when it is absent. */
		public List<Xml> list(String name) {
			Xml x = child(name);
			return x == null ? Collections.<Xml>emptyList() : x.children;
		}

		/** Depth-first search for the first element of that name, this one included. */
		public Xml find(String name) {
			if (this.name.equals(name)) {
				return this;
			}
			for (Xml x : children) {
				Xml found = x.find(name);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		void write(StringBuilder out) {
			out.append('<').append(name).append('>');
			if (children.isEmpty()) {
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					switch (c) {
					case '&': out.append("&amp;"); break;
					case '<': out.append("&lt;"); break;
					case '>': out.append("&gt;"); break;
					case '\r': out.append("&#13;"); break;
					default: out.append(c);
					}
				}
			}
			for (Xml x : children) {
				x.write(out);
			}
			out.append("</").append(name).append('>');
		}
	}
}
