package com.talvaren.client.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.talvaren.client.telephony.TelephonyWrapper;

/**
 * Watches the SMS/MMS store and tells its listener of every change.
 */
public class MessageObserver extends ContentObserver {
    public static final Uri OBSERVING_URI = TelephonyWrapper.MmsSms.CONTENT_URI;

    private MessageChangedInterface mListener;

    public interface MessageChangedInterface {
        void onSMSChanged();
    }

    public MessageObserver(Handler handler, Context context) {
        super(handler);
    }

    /**
     * A null listener stops the reports.
     */
    public void setOnChangeListener(MessageChangedInterface listener) {
        mListener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        MessageChangedInterface listener = mListener;
        if (listener != null) {
            listener.onSMSChanged();
        }
    }
}
