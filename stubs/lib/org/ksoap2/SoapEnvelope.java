/*
 * Replacement of the ksoap2 library (org.ksoap2), written for this app from its callers: a SOAP 1.1
 * envelope written and read with an XmlSerializer / XmlPullParser (kxml2).
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP envelope: Envelope, optional Header (skipped when read), Body. The body's content is written
 * and read by the subclass; a Body holding env:Fault is read into a {@link SoapFault}.
 */
public abstract class SoapEnvelope {

	public static final int VER11 = 110;

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public String env = "http://schemas.xmlsoap.org/soap/envelope/";
	public String enc = "http://schemas.xmlsoap.org/soap/encoding/";
	public String xsd = "http://www.w3.org/2001/XMLSchema";
	public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
	public String encodingStyle;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/**
	 * Writes the whole envelope; bodyOut goes inside Body.
	 */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("xsi", xsi);
		writer.setPrefix("xsd", xsd);
		writer.setPrefix("enc", enc);
		writer.setPrefix("env", env);
		writer.startTag(env, "Envelope");
		if (encodingStyle != null) {
			writer.attribute(env, "encodingStyle", encodingStyle);
		}
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	/**
	 * Reads a whole envelope into bodyIn. The parser must be namespace aware and before the root.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = null;
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && env.equals(parser.getNamespace())
				&& "Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, env, "Body");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && env.equals(parser.getNamespace())
				&& "Fault".equals(parser.getName())) {
			bodyIn = parseFault(parser);
			parser.nextTag();
		}
		while (parser.getEventType() == XmlPullParser.START_TAG) {
			Object element = parseBody(parser);
			if (bodyIn == null) {
				bodyIn = element;
			}
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, env, "Body");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, env, "Envelope");
	}

	/**
	 * Reads env:Fault (faultcode, faultstring, faultactor, detail); ends on its end tag.
	 */
	private SoapFault parseFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapFault fault = new SoapFault();
		fault.version = version;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.equals("detail")) {
				// The node holds the detail element itself and reads on to the end of the fault.
				fault.detail = new org.kxml2.kdom.Node();
				fault.detail.parse(parser);
				break;
			} else if (name.equals("faultcode")) {
				fault.faultcode = parser.nextText();
			} else if (name.equals("faultstring")) {
				fault.faultstring = parser.nextText();
			} else if (name.equals("faultactor")) {
				fault.faultactor = parser.nextText();
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, env, "Fault");
		return fault;
	}

	/** Skips the element at the parser's start tag, ending on its end tag. */
	protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		for (int depth = 1; depth > 0;) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG) {
				depth++;
			} else if (type == XmlPullParser.END_TAG) {
				depth--;
			}
		}
	}

	/** Writes bodyOut as the Body's content. */
	protected abstract void writeBody(XmlSerializer writer) throws IOException;

	/** Reads one Body element from its start tag to its end tag. */
	protected abstract Object parseBody(XmlPullParser parser) throws IOException,
			XmlPullParserException;
}
