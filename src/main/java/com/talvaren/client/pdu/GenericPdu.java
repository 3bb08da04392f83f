package com.talvaren.client.pdu;

import java.util.HashMap;

/**
 * An MMS PDU as PduParser reads it: its header values by field code (OMA MMS encapsulation).
 */
public class GenericPdu {

    static final int CC = 0x82;
    static final int CONTENT_LOCATION = 0x83;
    static final int CONTENT_TYPE = 0x84;
    static final int DATE = 0x85;
    static final int DELIVERY_REPORT = 0x86;
    static final int EXPIRY = 0x88;
    static final int FROM = 0x89;
    static final int MESSAGE_CLASS = 0x8A;
    static final int MESSAGE_ID = 0x8B;
    static final int MESSAGE_TYPE = 0x8C;
    static final int MMS_VERSION = 0x8D;
    static final int MESSAGE_SIZE = 0x8E;
    static final int READ_REPORT = 0x90;
    static final int STATUS = 0x95;
    static final int SUBJECT = 0x96;
    static final int TO = 0x97;
    static final int TRANSACTION_ID = 0x98;

    /**
     * Text values as byte[], numbers as Long, From and Subject as EncodedStringValue, To and Cc as
     * lists of EncodedStringValue.
     */
    final HashMap<Integer, Object> mHeaders = new HashMap<Integer, Object>();

    /**
     * 128 send-req ... 130 notification, 132 retrieve-conf, 134 delivery report, 136 read report.
     */
    public int getMessageType() {
        return ((Long) mHeaders.get(MESSAGE_TYPE)).intValue();
    }

    /**
     * Null when the PDU has no From address.
     */
    public EncodedStringValue getFrom() {
        return (EncodedStringValue) mHeaders.get(FROM);
    }
}
