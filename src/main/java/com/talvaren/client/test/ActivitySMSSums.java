package com.talvaren.client.test;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.HolaBaseActivity;

/**
 * Debug screen: the number of messages in each SMS box of the device store beside the rows of the
 * app's synced_sms and web_smss tables.
 */
public class ActivitySMSSums extends HolaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ContentResolver resolver = getContentResolver();
        final SQLiteDatabase db = HolaDBHelper.getHelper(this).getDB();
        final StringBuilder text = new StringBuilder();
        text.append("SMS all: ").append(count(resolver, TelephonyWrapper.Sms.CONTENT_URI)).append('\n');
        text.append("SMS inbox: ").append(count(resolver, TelephonyWrapper.Sms.Inbox.CONTENT_URI)).append('\n');
        text.append("SMS sent: ").append(count(resolver, TelephonyWrapper.Sms.Sent.CONTENT_URI)).append('\n');
        text.append("SMS outbox: ").append(count(resolver, TelephonyWrapper.Sms.Outbox.CONTENT_URI)).append('\n');
        text.append("SMS draft: ").append(count(resolver, TelephonyWrapper.Sms.Draft.CONTENT_URI)).append('\n');
        text.append("synced_sms: ").append(DatabaseUtils.queryNumEntries(db, "synced_sms")).append('\n');
        text.append("web_smss: ").append(DatabaseUtils.queryNumEntries(db, "web_smss")).append('\n');

        final TextView view = new TextView(this);
        view.setText(text);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);
    }

    /**
     * The rows of the uri, or -1 if the store gives no cursor.
     */
    private static int count(ContentResolver resolver, Uri uri) {
        final Cursor cursor = resolver.query(uri, new String[] { "_id" }, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
