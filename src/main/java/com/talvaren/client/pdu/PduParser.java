package com.talvaren.client.pdu;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the MMS PDUs this app receives (OMA MMS encapsulation, in the WAP-230 WSP encodings):
 * M-Notification.ind, M-Retrieve.conf with its multipart body, M-Delivery.ind and M-Read-Orig.ind.
 */
public class PduParser {

    /**
     * The well-known content types, by their WSP number.
     */
    private static final String[] CONTENT_TYPES = { "*/*", "text/*", "text/html", "text/plain",
            "text/x-hdml", "text/x-ttml", "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml",
            "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed",
            "multipart/form-data", "multipart/byteranges", "multipart/alternative", "application/*",
            "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
            "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
            "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
            "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
            "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
            "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
            "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
            "text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
            "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
            "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
            "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
            "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml",
            "text/css", "application/vnd.wap.mms-message" };

    /**
     * X-Mms-Message-Class tokens 128-131.
     */
    private static final String[] MESSAGE_CLASSES = { "personal", "advertisement", "informational",
            "auto" };

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private final byte[] mData;
    private int mPos;

    public PduParser(byte[] data) {
        mData = data;
    }

    /**
     * Null when the data is no PDU of the four types, lacks a header its type needs, or breaks off.
     */
    public GenericPdu parse() {
        try {
            return parsePdu();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private GenericPdu parsePdu() {
        // X-Mms-Message-Type comes first.
        if (read() != GenericPdu.MESSAGE_TYPE) {
            return null;
        }
        int type = read();
        GenericPdu pdu;
        switch (type) {
            case 130:
                pdu = new NotificationInd();
                break;
            case 132:
                pdu = new RetrieveConf();
                break;
            case 134:
                pdu = new DeliveryInd();
                break;
            case 136:
                pdu = new ReadOrigInd();
                break;
            default:
                return null;
        }
        pdu.mHeaders.put(GenericPdu.MESSAGE_TYPE, (long) type);

        while (mPos < mData.length) {
            int field = read();
            switch (field) {
                case GenericPdu.CONTENT_LOCATION:
                case GenericPdu.MESSAGE_ID:
                case GenericPdu.TRANSACTION_ID:
                    pdu.mHeaders.put(field, readText());
                    break;
                case GenericPdu.DATE:
                case GenericPdu.MESSAGE_SIZE:
                    pdu.mHeaders.put(field, readInteger());
                    break;
                case GenericPdu.DELIVERY_REPORT:
                case GenericPdu.READ_REPORT:
                case GenericPdu.STATUS:
                    pdu.mHeaders.put(field, (long) read());
                    break;
                case GenericPdu.MMS_VERSION:
                    pdu.mHeaders.put(field, (long) (read() & 0x7F));
                    break;
                case GenericPdu.EXPIRY: {
                    int end = readLength() + mPos;
                    int token = read();
                    long time = readInteger();
                    // A relative expiry (token 129) is turned into a date in seconds.
                    if (token == 129) {
                        time += System.currentTimeMillis() / 1000L;
                    }
                    pdu.mHeaders.put(field, time);
                    mPos = end;
                    break;
                }
                case GenericPdu.FROM: {
                    int end = readLength() + mPos;
                    // Address-present-token; the insert-address-token leaves From absent.
                    if (read() == 128) {
                        pdu.mHeaders.put(field, readAddress());
                    }
                    mPos = end;
                    break;
                }
                case GenericPdu.TO:
                case GenericPdu.CC: {
                    @SuppressWarnings("unchecked")
                    ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) pdu.mHeaders.get(field);
                    if (list == null) {
                        list = new ArrayList<EncodedStringValue>();
                        pdu.mHeaders.put(field, list);
                    }
                    list.add(readAddress());
                    break;
                }
                case GenericPdu.SUBJECT:
                    pdu.mHeaders.put(field, readEncodedString());
                    break;
                case GenericPdu.MESSAGE_CLASS:
                    pdu.mHeaders.put(field, peek() >= 128
                            ? MESSAGE_CLASSES[read() - 128].getBytes(ISO_8859_1) : readText());
                    break;
                case GenericPdu.CONTENT_TYPE:
                    // The last header: the multipart body follows it.
                    if (type != 132) {
                        return null;
                    }
                    pdu.mHeaders.put(field, readContentType(new RetrieveConf.Part()).getBytes(ISO_8859_1));
                    readBody((RetrieveConf) pdu);
                    break;
                default:
                    // An application header has a text name before its value.
                    if (field < 128) {
                        mPos--;
                        readText();
                    }
                    skipValue();
                    break;
            }
        }
        // A length ran past the end.
        if (mPos > mData.length) {
            return null;
        }

        switch (type) {
            case 130:
                if (!pdu.mHeaders.containsKey(GenericPdu.CONTENT_LOCATION)
                        || !pdu.mHeaders.containsKey(GenericPdu.TRANSACTION_ID)) {
                    return null;
                }
                break;
            case 132:
                if (!pdu.mHeaders.containsKey(GenericPdu.CONTENT_TYPE)) {
                    return null;
                }
                break;
            default:
                if (!pdu.mHeaders.containsKey(GenericPdu.MESSAGE_ID)) {
                    return null;
                }
                break;
        }
        return pdu;
    }

    /**
     * The multipart body: a uintvar count, then for each entry the uintvar lengths of its headers
     * (content type included) and of its data, the content type, the other headers (not kept) and
     * the data.
     */
    private void readBody(RetrieveConf pdu) {
        int count = readUintvar();
        for (int i = 0; i < count; i++) {
            int headersLength = readUintvar();
            int dataLength = readUintvar();
            int headersEnd = mPos + headersLength;
            RetrieveConf.Part part = new RetrieveConf.Part();
            part.contentType = readContentType(part);
            mPos = headersEnd;
            if (dataLength > mData.length - mPos) {
                throw new IllegalArgumentException("Part data breaks off");
            }
            part.data = Arrays.copyOfRange(mData, mPos, mPos + dataLength);
            mPos += dataLength;
            pdu.mParts.add(part);
        }
    }

    /**
     * Content-type-value: a well-known number or a text, alone or with a length and parameters; the
     * charset parameter goes into part.
     */
    private String readContentType(RetrieveConf.Part part) {
        int first = peek();
        if (first >= 32) {
            return first >= 128 ? CONTENT_TYPES[read() & 0x7F] : new String(readText(), ISO_8859_1);
        }
        int end = readLength() + mPos;
        first = peek();
        String type = first >= 32 && first < 128 ? new String(readText(), ISO_8859_1)
                : CONTENT_TYPES[(int) readInteger()];
        while (mPos < end) {
            // An untyped parameter has a text name; the typed Charset (1) is kept, 128 (any) as 0.
            if (peek() < 128) {
                readText();
                skipValue();
            } else if (read() == 0x81) {
                part.charset = (int) readInteger();
            } else {
                skipValue();
            }
        }
        mPos = end;
        return type;
    }

    /**
     * Encoded-string-value: a text alone (taken as UTF-8) or a length, a charset and a text.
     */
    private EncodedStringValue readEncodedString() {
        if (peek() >= 32) {
            return new EncodedStringValue(106, readText());
        }
        int end = readLength() + mPos;
        int charset = (int) readInteger();
        EncodedStringValue value = new EncodedStringValue(charset == 0 ? 106 : charset, readText());
        mPos = end;
        return value;
    }

    /**
     * An address without its "/TYPE=..." suffix.
     */
    private EncodedStringValue readAddress() {
        EncodedStringValue value = readEncodedString();
        byte[] text = value.getTextString();
        int end = new String(text, ISO_8859_1).indexOf("/TYPE=");
        return end > 0 ? new EncodedStringValue(value.getCharacterSet(), Arrays.copyOf(text, end)) : value;
    }

    /**
     * Text-string, Quoted-string or Token-text, without the leading quote and the closing NUL.
     */
    private byte[] readText() {
        int start = mPos;
        while (read() != 0) {
        }
        if (mData[start] == 0x7F || mData[start] == '"') {
            start++;
        }
        return Arrays.copyOfRange(mData, start, mPos - 1);
    }

    /**
     * Integer-value: a short integer (one octet with the top bit set) or a long integer (a length
     * of at most 8, then that many octets, most significant first).
     */
    private long readInteger() {
        int first = read();
        if (first >= 128) {
            return first & 0x7F;
        }
        if (first > 8) {
            throw new IllegalArgumentException("Bad integer length " + first);
        }
        long value = 0;
        for (int i = 0; i < first; i++) {
            value = (value << 8) | read();
        }
        return value;
    }

    /**
     * Value-length: a short length (0-30) or 31 and a uintvar.
     */
    private int readLength() {
        int first = read();
        if (first < 31) {
            return first;
        }
        if (first == 31) {
            return readUintvar();
        }
        throw new IllegalArgumentException("Bad value length " + first);
    }

    /**
     * Seven bits an octet, most significant first, while the top bit is set.
     */
    private int readUintvar() {
        int value = 0;
        int b;
        do {
            b = read();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        if (value < 0) {
            throw new IllegalArgumentException("Bad uintvar");
        }
        return value;
    }

    /**
     * Skips a value by its form: a length and that many octets, a text, or one short-integer octet.
     */
    private void skipValue() {
        int first = peek();
        if (first < 32) {
            mPos = readLength() + mPos;
        } else if (first < 128) {
            readText();
        } else {
            mPos++;
        }
    }

    private int peek() {
        return mData[mPos] & 0xFF;
    }

    private int read() {
        return mData[mPos++] & 0xFF;
    }
}
