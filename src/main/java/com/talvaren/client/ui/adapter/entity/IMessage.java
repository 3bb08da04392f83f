/*
 * Declares the operations the message list code uses on a message from any source: reading its
 * fields, changing type, status and read state, and marking read or deleting through a Context.
 */
package com.talvaren.client.ui.adapter.entity;

import android.content.Context;

public interface IMessage {
    String getBody();

    boolean containsMultimedia();

    long getMessageID();

    void setMessageID(long messageID);

    String getAddress();

    int getStatus();

    void setStatus(int status);

    int getType();

    void setType(int type);

    long getDate();

    int getSource();

    boolean markAsRead(Context ctx);

    void markAsDeleted(Context ctx);

    boolean delete(Context ctx);

    boolean isRead();
    
    void setRead(boolean value);

    boolean isIncoming();
}
