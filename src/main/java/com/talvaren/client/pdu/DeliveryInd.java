package com.talvaren.client.pdu;

/**
 * M-Delivery.ind: the delivery report of a sent MMS.
 */
public class DeliveryInd extends GenericPdu {

    /**
     * The Message-ID of the sent MMS, without its terminating NUL.
     */
    public byte[] getMessageId() {
        return (byte[]) mHeaders.get(MESSAGE_ID);
    }
}
