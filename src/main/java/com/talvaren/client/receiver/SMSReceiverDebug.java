/*
 * On top of the normal MessagingReceiver routing, this receiver can inject a fake incoming SMS
 * when DebugConf reports debug mode. An ACTION_FAKE intent supplies address, body, date and a
 * write flag as extras. With write set, the message is inserted into the inbox under the
 * conversation thread for that address, and incoming-message notifications are raised. A quick
 * reply may then be shown. Outside debug mode the broadcast is aborted after the base handling.
 */
package com.talvaren.client.receiver;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.qreply.entity.QuickReplyMessage;
import com.talvaren.client.qreply.ui.QuickReply;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.ui.fragment.preference.PreferencesActivity;
import com.talvaren.client.util.NotificationHandler;

public class SMSReceiverDebug extends MessagingReceiver {


    public static final String ACTION_FAKE = "com.talvaren.client.ACTION_FAKESMS";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_WRITE = "write";

    private static final boolean DEBUG = false;
    private static final String TAG = "SMSReceiverDebug";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Base routing runs first for every intent, so real SMS still reach the service;
        // ACTION_FAKE matches none of the base actions.
        super.onReceive(context, intent);
        boolean activate = DebugConf.isReallyInDebug(context);
        if (activate) {
            if (!ACTION_FAKE.equals(intent.getAction())) return;
            Bundle bundle = intent.getExtras();
            // The extras bundle is assumed present for ACTION_FAKE; a fake intent without extras
            // would throw here.
            String address = bundle.getString(EXTRA_ADDRESS);
            String body = bundle.getString(EXTRA_BODY);
            // Bundle.getLong returns 0 when EXTRA_DATE is absent, so such a fake message is dated
            // at epoch 0.
            Long date = bundle.getLong(EXTRA_DATE);
            boolean write = bundle.getBoolean(EXTRA_WRITE);
            Uri mUri = null;
            // Without the write flag nothing is stored, mUri stays null, and only the quick reply
            // path below can run.
            if (write) {
                DiskConversation conv = ConversationsManager.getInstance().getDiskConversation(context, address);

                // Inserted with STATUS_COMPLETE into the thread id of the conversation for the
                // address, so it groups with existing messages from that address.
                mUri = TelephonyWrapper.Sms.addMessageToUri(context.getContentResolver()
                        , TelephonyWrapper.Sms.Inbox.CONTENT_URI, address, body
                        , null, date, false, false, TelephonyWrapper.Sms.STATUS_COMPLETE, conv.getThreadID());
                NotificationHandler.forIncomingMessages(context, true);
            }

            if(PreferencesActivity.isQuickReplyAllowed(context)) {
                QuickReply.tryDisplayingQuickReplyMessages(context,
                        new QuickReplyMessage(mUri == null ? -1L : ContentUris.parseId(mUri), date, address, body, DiskConversation.CONV_TYPE)
                );
            }

        } else {
            // For an ordered broadcast this stops lower-priority receivers from getting it.
            abortBroadcast();
        }
    }
}
