/*
 * Keeps message descriptions keyed by string in an LRU cache, counted per entry and 50 by default.
 * create builds a description from the cursor's current row through ConversationMessageFactory and
 * stores it under the key; update later refreshes only the type and status of an already cached
 * entry from a newer cursor row, leaving the rest as built.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LruCache;

import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.adapter.entity.MessageDescription;

public class MessageCache extends LruCache<String, MessageDescription>{

	private static final String TAG = MessageCache.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final int MAX_CACHE_CAPACITY = 50;

    public MessageCache(int maxSize){
		super(maxSize);
	}

    public MessageCache(){
        super(MAX_CACHE_CAPACITY);
    }

    public MessageDescription update(String key, Cursor cursor) {
        final MessageDescription messageDescription = get(key);
        if (messageDescription != null) {
            final int src = messageDescription.getSource();
            // Disk-sourced entries read SMS columns for plain messages and the MMS message-box and
            // status columns for multimedia ones; web-sourced entries read sms_type_id and desc,
            // and any other source is returned unchanged.
            if (src == DiskConversation.CONV_TYPE) {
                if(!messageDescription.containsMultimedia()){
                    messageDescription.setType(cursor.getInt(cursor.getColumnIndex(TelephonyWrapper.Sms.TYPE)));
                    messageDescription.setStatus(cursor.getInt(cursor.getColumnIndex(TelephonyWrapper.Sms.STATUS)));
                } else {
                    messageDescription.setType(cursor.getInt(cursor.getColumnIndex(TelephonyWrapper.Mms.MESSAGE_BOX)));
                    messageDescription.setStatus(cursor.getInt(cursor.getColumnIndex(TelephonyWrapper.Mms.STATUS)));
                }

            } else if(src == WebConversation.CONV_TYPE){
                messageDescription.setType(cursor.getInt(cursor.getColumnIndex("sms_type_id")));
                messageDescription.setStatus(cursor.getInt(cursor.getColumnIndex("desc")));
            }
        }
        // Returns null on a cache miss; update never creates an entry.
        return messageDescription;
    }

    public MessageDescription create(Context context, String key, Cursor cursor, int sourceType){
        final MessageDescription desc = ConversationMessageFactory.getInstance(context).createMessage(cursor, sourceType);
        put(key, desc);

        return desc;
    }
}
