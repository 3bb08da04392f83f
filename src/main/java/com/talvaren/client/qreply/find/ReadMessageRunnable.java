/*
 * Marks a message as read once and, only when that changed its state, refreshes the incoming
 * messages notification and starts a sync if the device is online.
 */
package com.talvaren.client.qreply.find;

import android.content.Context;

import com.talvaren.client.App;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.adapter.entity.IMessage;
import com.talvaren.client.util.NotificationHandler;
import com.talvaren.client.util.OneShotRunnable;
import com.talvaren.client.util.Utils;

/**
 * Mark a message as read
 * This is runnable should only be called ONCE. Any subsequent calls will do nothing.
 */
public class ReadMessageRunnable extends OneShotRunnable {
    
    private IMessage message;
    private Context mContext;
    
    public ReadMessageRunnable(Context context, IMessage message) {
        mContext = context.getApplicationContext();
        this.message = message;
        if (this.message == null) {
            throw new IllegalArgumentException("Cannot create Runnable for null message");
        }
    }

    @Override
    public void onSingleRun() {
        // markAsRead gives false for a message that was already read or whose provider update
        // failed, so no refresh or sync follows.
        if (this.message.markAsRead(mContext)) {
            NotificationHandler.forIncomingMessages(App.getContext(), false);
            if (Utils.isOnline(mContext)) {
                SyncoService.startSync(mContext, 1, false, "Read message from Qreply");
            }
        }
        // References are cleared after the run so the message and context can be released.
        message = null;
        mContext = null;
    }
}
