package com.wellevik.gcm.objects;

import org.apache.http.StatusLine;

/**
 * Pairs the method code of a call with the HTTP status line and the parsed reply.
 * RestConnect.sendRequest builds it, and RestConnect.manageResponse reads it back to pick a
 * handling branch.
 */
public class Result {

	int method;
	StatusLine statusLine;
	Response respObj;
	
	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public StatusLine getStatusLine() {
		return statusLine;
	}

	public void setStatusLine(StatusLine statusLine) {
		this.statusLine = statusLine;
	}

	public Response getRespObj() {
		return respObj;
	}

	public void setRespObj(Response respObj) {
		this.respObj = respObj;
	}

	public boolean canRecoverable() {
		return false;
	}

	public Result(int method, StatusLine statusLine, Response respObj) {
		this.method = method;
		this.statusLine = statusLine;
		this.respObj = respObj;
	}
}
