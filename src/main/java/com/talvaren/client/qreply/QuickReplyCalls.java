package com.talvaren.client.qreply;

import com.talvaren.client.qreply.entity.QuickReplyMessage;

/**
 * Top level interface of this package. These emulate the UI callbacks for Quick Reply to Talvaren' application UI.
 */
public interface QuickReplyCalls {
    /**
     * Notify listeners that some messages have have been handled in one way or another (typically deleted or read) and that
     * we want listeners to know about these handled messages.
     * @param message
     * @param wasUserAction
     */
    public boolean onDismissMessage(QuickReplyMessage message, boolean wasUserAction);
    /**
     * Notify listeners that a message has been read.
     */
    public void onReadMessage(QuickReplyMessage message);
    /**
     * Notify listeners that a tutorial needs to be shown.
     */
    public void onScheduledTutorialRequested();
    /**
     * Some messages were unhandled. This should give some feedback to context classes
     * @param number Number of unhandled messages. May be zero. 
     */
    public void handleUnhandledTutorials(int number);
    /**
     * User has seen the Quick Reply Bar, notify UI listeners
     */
    public void onQuickReplyBarReady();
}
