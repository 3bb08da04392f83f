/*
 * Models a stored multimedia message with a subject, reusing the inherited type field for the
 * message box, and finds its sender address lazily through its content URI.
 */
package com.talvaren.client.entity;

import android.content.Context;
import android.net.Uri;

import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.MessagingUtils;

import org.ksoap2.serialization.SoapObject;

public class MultimediaMessage extends AbstractMessage {

    private static final long serialVersionUID = 3022638474500026672L;

    private Uri uri;
    private String subject;

    private MultimediaMessage() {
    }

    public MultimediaMessage(Long _id, Long threadID, String subject, Long date, Integer box) {
        this._ID = _id;
        this.threadID = threadID;
        this.subject = subject;
        this.date = date;
        this.type = box;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public SoapObject toSoapObject() {
        throw new RuntimeException("Not yet implemented");
    }

    public long getDate() {
        return date;
    }

    public String getAddress() {
        return getAddress(null, false);
    }

    /**
     * Only with queryIfMissing and no cached address does it look the address up, storing it in
     * the inherited field so later calls, including the no-argument one, return it without a
     * query.
     */
    public String getAddress(Context context, boolean queryIfMissing) {
        if (queryIfMissing && address == null) {
            address = MessagingUtils.getFrom(context, getUri());
        }

        return address;
    }

    private Uri getUri() {
        // Builds the URI once from the MMS content URI plus the row id, then reuses it.
        if (uri == null) {
            uri = Uri.withAppendedPath(TelephonyWrapper.Mms.CONTENT_URI, String.valueOf(_ID));
        }

        return uri;
    }

}
