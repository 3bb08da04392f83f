package com.talvaren.client.pdu;

/**
 * Thrown when a PDU cannot be stored.
 */
public class MmsException extends Exception {

    public MmsException(String message) {
        super(message);
    }
}
