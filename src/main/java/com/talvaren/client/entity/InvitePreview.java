package com.talvaren.client.entity;

/**
 * Stores preview content together with its date and locale.
 */
public class InvitePreview {
	public Long date;
	public String locale;
	public String preview;
	
	/**
	 * Each argument is stored as given, with no checks. The message argument becomes preview.
	 */
	public InvitePreview(Long date, String locale, String message) {
		this.date = date;
		this.locale = locale;
		preview = message;
	}
}
