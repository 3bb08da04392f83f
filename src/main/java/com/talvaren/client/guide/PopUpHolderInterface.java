package com.talvaren.client.guide;

/**
 * Interface to force the implementation on creating a function
 * to be triggered when the tutorial wants to hide itself.
 */

public interface PopUpHolderInterface {

	/**
	 * Called when dismissal of the popup is requested.
	 */
	Integer onPopUpDismissRequested(boolean textUpdate);
	
}
