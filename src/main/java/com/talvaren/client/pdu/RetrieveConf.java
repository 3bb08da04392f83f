package com.talvaren.client.pdu;

import java.util.ArrayList;

/**
 * M-Retrieve.conf: a downloaded MMS, its headers and the parts of its multipart body.
 */
public class RetrieveConf extends GenericPdu {

    final ArrayList<Part> mParts = new ArrayList<Part>();

    /**
     * One entry of the multipart body; charset 0 when the part names none.
     */
    static class Part {
        String contentType;
        int charset;
        byte[] data;
    }
}
