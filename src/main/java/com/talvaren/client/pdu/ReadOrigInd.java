package com.talvaren.client.pdu;

/**
 * M-Read-Orig.ind: the read report of a sent MMS.
 */
public class ReadOrigInd extends GenericPdu {

    /**
     * The Message-ID of the sent MMS, without its terminating NUL.
     */
    public byte[] getMessageId() {
        return (byte[]) mHeaders.get(MESSAGE_ID);
    }
}
