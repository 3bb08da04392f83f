/*
 * Checked exception with a message, declared by WelleVik.initUnhandled; WelleVik.init catches and
 * prints it.
 */
package com.wellevik.gcm.exception;

public class PMANotInitializedException extends Exception {

	private static final long serialVersionUID = 3750866094670936826L;

	public PMANotInitializedException(String message) {
		super(message);
	}
}
