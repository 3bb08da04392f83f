package com.talvaren.client.ui.fragment.boot;

/**
 * Implemented by the activity hosting the boot fragments. LoginFragment casts its activity to this
 * type in onAttach.
 */
public interface RegistrationFlow {

	/**
	 * Values for the screenNumber argument of navigateTo.
	 */
	public static final int BOOTSCREEN = -1;
	
	public static final int SHOW_ACTIVATION = 0;
	public static final int SHOW_LOGIN = 1;
	public static final int SHOW_REGISTER = 2;
	
	public static final boolean DEBUG = false;
	
	public static final int ACTION_FORGOTPASSWORD = 500;
	public static final int ACTION_REGISTER = 600;
	/**
	 * This methods just purpose is to trigger the navigation between the first
	 * steps of the boot strap 
	 * @param msisdn - list of the msisdn data
	 * @param screenNumber - the required screen
	 */
	public void navigateTo(String[] msisdn, int screenNumber);
	
	/**
	 * ForgotPassword was clicked.
	 */
	public void onForgotPasswordClicked(String[] loginAddress);

 
}
