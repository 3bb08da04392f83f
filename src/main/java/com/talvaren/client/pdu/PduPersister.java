package com.talvaren.client.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.talvaren.client.telephony.TelephonyWrapper.Mms;
import com.talvaren.client.telephony.TelephonyWrapper.Threads;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Stores PDUs in the phone's MMS store: a pdu row with its addr rows, and the parts of a retrieved
 * message. Texts are kept as ISO-8859-1 strings of their bytes, with their charset beside them.
 */
public class PduPersister {

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    /**
     * Header fields kept as they are in the pdu column at the same index.
     */
    private static final int[] FIELDS = { GenericPdu.MESSAGE_TYPE, GenericPdu.TRANSACTION_ID,
            GenericPdu.CONTENT_LOCATION, GenericPdu.MESSAGE_ID, GenericPdu.MESSAGE_CLASS,
            GenericPdu.EXPIRY, GenericPdu.MESSAGE_SIZE, GenericPdu.MMS_VERSION,
            GenericPdu.DELIVERY_REPORT, GenericPdu.READ_REPORT, GenericPdu.STATUS, GenericPdu.DATE };
    private static final String[] COLUMNS = { Mms.MESSAGE_TYPE, Mms.TRANSACTION_ID,
            Mms.CONTENT_LOCATION, Mms.MESSAGE_ID, Mms.MESSAGE_CLASS, Mms.EXPIRY, Mms.MESSAGE_SIZE,
            Mms.MMS_VERSION, Mms.DELIVERY_REPORT, Mms.READ_REPORT, Mms.STATUS, Mms.DATE };

    private static PduPersister sPersister;

    private final Context mContext;
    private final ContentResolver mResolver;

    private PduPersister(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public static PduPersister getPduPersister(Context context) {
        Context app = context.getApplicationContext();
        if (sPersister == null || sPersister.mContext != app) {
            sPersister = new PduPersister(app);
        }
        return sPersister;
    }

    /**
     * Inserts the PDU's headers as a new row of box, unread, with its From (137), To (151) and Cc
     * (130) addresses. With createThreadId the row is put in the thread of its sender, plus its
     * other recipients when groupMmsEnabled. preOpenedFiles is not used.
     *
     * @return the new row, content://mms/<id>
     */
    public Uri persist(GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
            HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
        ContentValues values = getValues(pdu);
        values.put(Mms.READ, 0);
        values.put(Mms.SEEN, 0);
        if (createThreadId) {
            putThreadId(values, pdu, groupMmsEnabled);
        }
        Uri res = mResolver.insert(uri, values);
        if (res == null) {
            throw new MmsException("Failed to persist PDU in " + uri);
        }

        Uri addrUri = Mms.CONTENT_URI.buildUpon().appendPath(String.valueOf(ContentUris.parseId(res)))
                .appendPath("addr").build();
        if (pdu.getFrom() != null) {
            insertAddress(addrUri, pdu.getFrom(), 137);
        }
        insertAddresses(addrUri, pdu, GenericPdu.TO, 151);
        insertAddresses(addrUri, pdu, GenericPdu.CC, 130);
        return res;
    }

    /**
     * Turns the notification row at uri into the message retrieved for it: the headers of conf,
     * the thread of its sender, and its parts under uri/part.
     */
    public void updateRetrieved(Uri uri, RetrieveConf conf, boolean groupMmsEnabled) throws MmsException {
        ContentValues values = getValues(conf);
        putThreadId(values, conf, groupMmsEnabled);
        if (mResolver.update(uri, values, null, null) != 1) {
            throw new MmsException("No message at " + uri);
        }
        Uri partUri = Uri.withAppendedPath(uri, "part");
        for (RetrieveConf.Part part : conf.mParts) {
            persistPart(partUri, part);
        }
    }

    /**
     * The ISO-8859-1 bytes of a stored text.
     */
    public static byte[] getBytes(String data) {
        return data.getBytes(ISO_8859_1);
    }

    private static String toIsoString(byte[] bytes) {
        return new String(bytes, ISO_8859_1);
    }

    /**
     * The header columns; the date is now (in seconds) when the PDU has none.
     */
    private static ContentValues getValues(GenericPdu pdu) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < FIELDS.length; i++) {
            Object value = pdu.mHeaders.get(FIELDS[i]);
            if (value instanceof byte[]) {
                values.put(COLUMNS[i], toIsoString((byte[]) value));
            } else if (value instanceof Long) {
                values.put(COLUMNS[i], (Long) value);
            }
        }
        EncodedStringValue subject = (EncodedStringValue) pdu.mHeaders.get(GenericPdu.SUBJECT);
        if (subject != null) {
            values.put(Mms.SUBJECT, toIsoString(subject.getTextString()));
            values.put(Mms.SUBJECT_CHARSET, subject.getCharacterSet());
        }
        if (!values.containsKey(Mms.DATE)) {
            values.put(Mms.DATE, System.currentTimeMillis() / 1000L);
        }
        return values;
    }

    /**
     * Leaves the thread unset when the PDU names nobody.
     */
    private void putThreadId(ContentValues values, GenericPdu pdu, boolean groupMmsEnabled) {
        HashSet<String> recipients = new HashSet<String>();
        if (pdu.getFrom() != null) {
            recipients.add(pdu.getFrom().getString());
        }
        if (groupMmsEnabled) {
            for (int field : new int[] { GenericPdu.TO, GenericPdu.CC }) {
                List<EncodedStringValue> list = getAddresses(pdu, field);
                if (list != null) {
                    for (EncodedStringValue address : list) {
                        recipients.add(address.getString());
                    }
                }
            }
        }
        if (!recipients.isEmpty()) {
            values.put(Mms.THREAD_ID, Threads.getOrCreateThreadId(mContext, recipients));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<EncodedStringValue> getAddresses(GenericPdu pdu, int field) {
        return (List<EncodedStringValue>) pdu.mHeaders.get(field);
    }

    private void insertAddresses(Uri addrUri, GenericPdu pdu, int field, int type) {
        List<EncodedStringValue> list = getAddresses(pdu, field);
        if (list != null) {
            for (EncodedStringValue address : list) {
                insertAddress(addrUri, address, type);
            }
        }
    }

    private void insertAddress(Uri addrUri, EncodedStringValue address, int type) {
        ContentValues values = new ContentValues(3);
        values.put(Mms.Addr.ADDRESS, toIsoString(address.getTextString()));
        values.put(Mms.Addr.CHARSET, address.getCharacterSet());
        values.put(Mms.Addr.TYPE, type);
        mResolver.insert(addrUri, values);
    }

    /**
     * Plain text and SMIL parts keep their decoded text in the text column; other parts write their
     * data into the part's file.
     */
    private void persistPart(Uri partUri, RetrieveConf.Part part) throws MmsException {
        ContentValues values = new ContentValues();
        values.put(Mms.Part.CONTENT_TYPE, part.contentType);
        boolean text = "text/plain".equals(part.contentType) || "application/smil".equals(part.contentType);
        if (text) {
            values.put(Mms.Part.TEXT, new EncodedStringValue(part.charset, part.data).getString());
        }
        Uri res = mResolver.insert(partUri, values);
        if (res == null) {
            throw new MmsException("Failed to persist part in " + partUri);
        }
        if (!text) {
            try {
                OutputStream os = mResolver.openOutputStream(res);
                try {
                    os.write(part.data);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                throw new MmsException("Failed to write part " + res + ": " + e);
            }
        }
    }
}
