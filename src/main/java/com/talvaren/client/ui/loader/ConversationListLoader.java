/*
 * Loads the cursor of one conversation's contents off the main thread, through CursorLoader.
 * loadInBackground asks the container for its cursor and hooks the loader's observer on it, so
 * that a later change in that data starts a new load.
 */
package com.talvaren.client.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.talvaren.client.conversation.ConversationContainer;

/**
 * Conversation loader, allows to query certain conversations
 *
 */
public class ConversationListLoader extends CursorLoader {
    private final ConversationContainer mConversation;
    /**
     * One observer is made in the constructor and registered on every cursor loaded;
     * ForceLoadContentObserver makes the loader load again when it is told of a change.
     */
    final ForceLoadContentObserver mObserver;

    public ConversationListLoader(Context context, ConversationContainer conversation) {
        super(context);
        mConversation = conversation;
        mObserver = new ForceLoadContentObserver();
    }

    /* Runs on a worker thread */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;

        // A null or empty container yields a null cursor, and no query is made.
        if (mConversation != null && !mConversation.isEmpty()) {
            cursor = mConversation.queryContents(getContext());
            if (cursor != null) {
                // Ensure the cursor window is filled
                cursor.getCount();
                cursor.registerContentObserver(mObserver);

            }
        }
        return cursor;
    }
}
