package com.talvaren.client.pdu;

/**
 * M-Notification.ind: an MMS waiting at the MMSC under its content location.
 */
public class NotificationInd extends GenericPdu {

    public byte[] getContentLocation() {
        return (byte[]) mHeaders.get(CONTENT_LOCATION);
    }

    public void setContentLocation(byte[] value) {
        mHeaders.put(CONTENT_LOCATION, value);
    }

    public byte[] getTransactionId() {
        return (byte[]) mHeaders.get(TRANSACTION_ID);
    }
}
