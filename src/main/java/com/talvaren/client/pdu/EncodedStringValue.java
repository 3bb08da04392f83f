package com.talvaren.client.pdu;

import java.nio.charset.Charset;

/**
 * A text header value with the MIBenum of its character set (OMA MMS encapsulation,
 * Encoded-string-value).
 */
public class EncodedStringValue {

    private final int mCharacterSet;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharacterSet = charset;
        mData = data;
    }

    int getCharacterSet() {
        return mCharacterSet;
    }

    byte[] getTextString() {
        return mData;
    }

    /**
     * Decodes the bytes: 106 UTF-8, 3 US-ASCII, 1000 UCS-2, any other ISO-8859-1.
     */
    public String getString() {
        String name;
        switch (mCharacterSet) {
            case 106:
                name = "UTF-8";
                break;
            case 3:
                name = "US-ASCII";
                break;
            case 1000:
                name = "UTF-16";
                break;
            default:
                name = "ISO-8859-1";
                break;
        }
        return new String(mData, Charset.forName(name));
    }
}
