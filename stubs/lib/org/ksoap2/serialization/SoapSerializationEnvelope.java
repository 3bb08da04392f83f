/*
 * Replacement of the ksoap2 library (org.ksoap2), written for this app from its callers.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the output SoapObject as the Body's element, one element per property: a nested
 * SoapObject as an element with its own properties, a primitive as text, null as xsi:nil. Reads
 * the reply's Body element back into SoapObjects: an element with child elements becomes a
 * SoapObject, a text-only element a String, an empty one an empty SoapObject, xsi:nil null.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Leaves out the xsi:type attributes when set. */
	public boolean implicitTypes;
	/** Puts the body element's namespace into a default xmlns declaration. */
	public boolean dotNet;
	private boolean addAdornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The id and enc:root attributes on the body element; on by default. */
	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The first property of the reply's body element (its return value), or null.
	 */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject body = (SoapObject) bodyOut;
		if (dotNet) {
			writer.setPrefix("", body.namespace);
		}
		writer.startTag(body.namespace, body.name);
		if (addAdornments) {
			writer.attribute(null, "id", "o0");
			writer.attribute(enc, "root", "1");
		}
		writeProperties(writer, body);
		writer.endTag(body.namespace, body.name);
	}

	private void writeProperties(XmlSerializer writer, SoapObject object) throws IOException {
		for (int i = 0; i < object.values.size(); i++) {
			String name = object.names.get(i);
			Object value = object.values.get(i);
			if (value instanceof SoapObject) {
				SoapObject child = (SoapObject) value;
				if (name.length() == 0) {
					name = child.name;
				}
				writer.startTag(child.namespace, name);
				if (!implicitTypes) {
					String prefix = child.namespace.length() == 0 ? "" : writer.getPrefix(
							child.namespace, true) + ":";
					writer.attribute(xsi, "type", prefix + child.name);
				}
				writeProperties(writer, child);
				writer.endTag(child.namespace, name);
			} else {
				writer.startTag(object.namespace, name);
				if (value == null) {
					writer.attribute(xsi, "nil", "true");
				} else {
					if (!implicitTypes) {
						writer.attribute(xsi, "type", writer.getPrefix(xsd, true) + ":" + xsdType(value));
					}
					writer.text(value.toString());
				}
				writer.endTag(object.namespace, name);
			}
		}
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		}
		return "string";
	}

	@Override
	protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		return read(parser);
	}

	/**
	 * Reads the element at the parser's start tag up to its end tag.
	 */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String nil = parser.getAttributeValue(xsi, "nil");
		if (nil == null) {
			nil = parser.getAttributeValue(xsi, "null");
		}
		if ("true".equals(nil) || "1".equals(nil)) {
			skip(parser);
			return null;
		}
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new SoapObject("", "anyType");
				}
				String name = parser.getName();
				object.addProperty(name, read(parser));
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		if (object != null) {
			return object;
		}
		return text.length() > 0 ? text.toString() : new SoapObject("", "anyType");
	}
}
