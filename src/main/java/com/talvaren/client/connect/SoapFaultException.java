/*
 * Carries a server SOAP fault as a checked throwable, together with the list of errors parsed from
 * it. Three constructors fill the fault fields. One builds a fixed connection-failure fault
 * holding one error with id -1. One builds a debug fault around a given error. The last reads a
 * ksoap2 SoapFault's detail element: it takes a single error_id, or, when that id is 2, a nested
 * errors list. getMessage prefers the text built from the parsed errors, and getError returns the
 * first error in the list.
 */
package com.talvaren.client.connect;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapFault;

public class SoapFaultException extends Throwable {

	private static final long serialVersionUID = 2471540847271675829L;

	/* Soap fault data */
	private String faultString;
	private String faultCode;
	private int version = -1;
	private String faultActor;

	/**
	 * Set only by the SoapFault constructor when the fault has a detail node; otherwise it stays
	 * null, and getMessage falls back to the fault string.
	 */
	private String exceptionMessage; // a cooked message derived from raw data above

	private List<SoapFaultError> errorList = new ArrayList<SoapFaultError>();

	private static final String NAMESPACE = "";

	public SoapFaultException() {
		super("Couldn't connect to the server");
		this.faultString = "Couldn't connect to the server";
		this.faultCode = "404";
		this.version = -1;
		this.faultActor = "Couldn't connect to the server";
		this.errorList.add(new SoapFaultError(-1, "Couldn't connect to the server"));
	}

	//Debug exception, for being able to simulate faults thrown by the server
	public SoapFaultException(SoapFaultError errorItem) {
		super("Throwing DEBUG soap fault");
		this.faultString = "Debug Soap Fault String";
		this.faultCode = "348804";
		this.version = 1;
		this.faultActor = "Debug fault actor";
		this.errorList.add(errorItem);
	}

	public SoapFaultException(SoapFault e) {
		super("Received soapfault from the server: " + e.faultstring);

		StringBuilder str = new StringBuilder();
		this.faultString = e.faultstring;
		this.faultCode = e.faultcode;
		this.version = e.version;
		this.faultActor = e.faultactor;

		org.kxml2.kdom.Node details = e.detail;
		if (details != null) {
			org.kxml2.kdom.Element detEle = details.getElement(NAMESPACE, "detail");
			int error_id = Integer.valueOf(detEle.getElement(NAMESPACE, "error_id").getText(0));
			// An id of 2 means several errors: each element child of errors becomes one
			// SoapFaultError with its own id and description, and children that are not elements
			// are skipped.
			if (error_id == 2) {// api_many_errors
				org.kxml2.kdom.Element errors = detEle.getElement(NAMESPACE, "errors");
				int errorChildCount = errors.getChildCount();
				for (int i = 0; i < errorChildCount; i++) {
					Object innerError = errors.getChild(i);
					if (innerError instanceof org.kxml2.kdom.Element) {
						org.kxml2.kdom.Element error_idEle = ((org.kxml2.kdom.Element) innerError).getElement(NAMESPACE, "error_id");
						org.kxml2.kdom.Element error_description = ((org.kxml2.kdom.Element) innerError).getElement(NAMESPACE, "error_description");
						SoapFaultError singleError = new SoapFaultError(Integer.valueOf(error_idEle.getText(0)), error_description.getText(0));
						this.errorList.add(singleError);
						str.append(singleError.toString() + "\n");
					}
				}
			} else {
				// A single error keeps the detail's error_id but takes its description from the
				// fault string.
				SoapFaultError singleError = new SoapFaultError(error_id, e.faultstring);
				this.errorList.add(singleError);
				str.append(singleError.toString() + "\n");
			}
			this.exceptionMessage = str.toString();
		}
	}

	public String getFaultString() {
		return this.faultString;
	}

	public String getFaultCode() {
		return this.faultCode;
	}

	public String getFaultActor() {
		return this.faultActor;
	}

	public int getVersion() {
		return this.version;
	}

	@Override
	public String getMessage() {
		return TextUtils.isEmpty(this.exceptionMessage) ? getFaultString() : this.exceptionMessage;
	}

	public SoapFaultError getError() {
		return (this.errorList != null && !this.errorList.isEmpty()) ? this.errorList.get(0) : null;
	}

	public List<SoapFaultError> getErrors() {
		return this.errorList;
	}

}
