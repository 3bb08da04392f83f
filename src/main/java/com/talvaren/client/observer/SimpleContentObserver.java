package com.talvaren.client.observer;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Passes every change of the observed content to its listener.
 */
public class SimpleContentObserver extends ContentObserver {
    private MessageListener mListener;

    public interface MessageListener {
        void onContentChange();
    }

    public SimpleContentObserver(Handler handler) {
        super(handler);
    }

    public void setMessageListener(MessageListener listener) {
        mListener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        MessageListener listener = mListener;
        if (listener != null) {
            listener.onContentChange();
        }
    }
}
