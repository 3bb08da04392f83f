package com.talvaren.client;

/**An Exception thrown when App tries to perform action or access protected URI
 * which requires the App to be Default SMS App.
 */
public class DefaultSMSPrivilegeException extends Exception {

	/**
	 * The message should name the action that needed the default SMS role.
	 */
	public DefaultSMSPrivilegeException(String message) {
		super(message);
	}

	/**
	 * Fixed so serialized instances stay readable after class changes.
	 */
	private static final long serialVersionUID = -6938004803717173560L;

}
