package com.talvaren.client.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

/**
 * Keeps a registration on the contacts store.
 */
public class ContactsObserver extends ContentObserver {
    public static final Uri OBSERVING_URI = ContactsContract.Contacts.CONTENT_URI;

    public ContactsObserver(Handler handler, Context context) {
        super(handler);
    }
}
