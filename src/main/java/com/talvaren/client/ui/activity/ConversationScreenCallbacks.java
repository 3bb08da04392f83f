package com.talvaren.client.ui.activity;

import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.util.RecipientList;

import java.util.List;

/**
 * Lets conversation fragments reach their hosting activity for recipients, scheduling, the
 * conversation container and the loading indicator.
 */
public interface ConversationScreenCallbacks {
	/**
	 * Called when user presses scheduling button
	 */
	public void onStartSchedulingPressed();

	/**
	 * Called to indicate that scheduled message has been attached to content
	 * view
	 */
	public void onScheduledSet();

	/**
	 * Addresses of the current conversation's recipients.
	 */
	public List<String> getAddresses();
	
	public boolean isRecipientAContact();
	
	/**
	 * Handles when all messages in a conversation has been deleted.
	 * 
	 * @param caller
	 * @return true if an action was taken, false if no action taken
	 */
	public boolean onMessageListEmptied(HolaFragment caller);
	
	public void replaceRecipientList(RecipientList recipientList);

	public ConversationContainer getConversationContainer();
	
	public RecipientList getRecipientList();
	
	/**
	 * true shows the loading state and false hides it.
	 */
	public void setLoadingVisibility(boolean loading);

}
