/*
 * Receiver with no behavior of its own; all routing is inherited from MessagingReceiver.
 */
package com.talvaren.client.receiver;

public class SMSReceiver extends MessagingReceiver {
	
}
