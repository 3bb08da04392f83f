package com.talvaren.client.connect;

/**
 * Thrown whenever we must have access to the SMS Provider, but it's temporarily unavailable.
 */
public class ProviderUnavailableException extends Exception{

	private static final long serialVersionUID = 2894514761414460615L;

	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public ProviderUnavailableException(String message) {
		super(message);
	}
}
