/*
 * Holds an SMS waiting to be sent: the constructor turns the given id into a row URI under
 * TelephonyWrapper.Sms.CONTENT_URI and keeps the address and body as given, with getters and no
 * setters.
 */
package com.talvaren.client.connect.entity;

import android.content.ContentUris;
import android.net.Uri;

import com.talvaren.client.telephony.TelephonyWrapper;

/**
 * Holds the SMS content URI, address and body of a message pending sending.
 */
public class PendingSendingMessage {

    private Uri uri;
    private String address;
    private String body;

    public PendingSendingMessage(long deviceID, String address, String body) {
        // withAppendedId adds the id as the last path segment, so an id of 42 gives the content
        // URI followed by "/42".
        this.uri = ContentUris.withAppendedId(TelephonyWrapper.Sms.CONTENT_URI, deviceID);
        this.address = address;
        this.body = body;
    }

    public Uri getUri() {
        return uri;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }
}
