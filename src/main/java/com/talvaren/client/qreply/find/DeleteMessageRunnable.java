/*
 * Deletes a message once from its store; on success it records the deletion for sync, shows a
 * confirmation toast and starts a sync when online, and in every case refreshes the incoming
 * messages notification and drops its references.
 */
package com.talvaren.client.qreply.find;

import android.content.Context;
import android.widget.Toast;

import com.talvaren.client.App;
import com.talvaren.client.R;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.adapter.entity.IMessage;
import com.talvaren.client.util.NotificationHandler;
import com.talvaren.client.util.OneShotRunnable;
import com.talvaren.client.util.Utils;

/**
 * Delete a message
 * This is runnable should only be called ONCE. Any subsequent calls will do nothing.
 */
public class DeleteMessageRunnable extends OneShotRunnable {

    //The message we want to delete
    private IMessage message;
    private Context mContext;
    
    public DeleteMessageRunnable(Context context, IMessage message) {
        // Keeps the application context so the runnable does not hold on to the caller's own
        // context.
        mContext = context.getApplicationContext();
        this.message = message;
        if (this.message == null) {
            throw new IllegalArgumentException("Cannot create Runnable for null message");
        }
    }

    @Override
    public void onSingleRun() {
        if (this.message.delete(mContext)) {
            // Runs only after a successful delete, so a failed delete queues nothing for the
            // server.
            message.markAsDeleted(mContext);
            Toast.makeText(App.getContext(), R.string.message_deleted, Toast.LENGTH_SHORT).show(); 
            if (Utils.isOnline(mContext)) {
                SyncoService.startSync(mContext, 1, false, "Deleted message from Qreply");
            }
        }
        NotificationHandler.forIncomingMessages(App.getContext(), false); //refresh the incoming messages notification
        mContext = null;
        message = null;
    }

}
