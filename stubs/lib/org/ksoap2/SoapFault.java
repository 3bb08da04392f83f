/*
 * Replacement of the ksoap2 library (org.ksoap2), written for this app from its callers.
 */
package org.ksoap2;

import org.kxml2.kdom.Node;

/**
 * A SOAP 1.1 fault read from a reply's Body. detail holds the detail element as its child.
 */
public class SoapFault {

	public String faultcode;
	public String faultstring;
	public String faultactor;
	public Node detail;
	public int version;
}
