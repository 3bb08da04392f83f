/*
 * Keeps conversation containers in list order and adds two hash indexes over them. One index finds
 * a container by its normalized participant key and the other by a "type/id" conversation key.
 * Only add, addAll, addConversation and removeConversation keep these indexes in step.
 * addConversation finds an existing container first by conversation key, then by participants, and
 * creates one only if both lookups fail.
 */
package com.talvaren.client.conversation.com.talvaren.client.conversation.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.talvaren.client.conversation.AbstractConversation;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.conversation.ScheduledConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.telephony.TelephonyWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Extends the {@link ArrayList} class to provide a fast way to retrieve objects
 * of type {@link AbstractConversation} based on type and ID.
 */
public final class ConversationList extends ArrayList<ConversationContainer> {

    /**
     * Auto generated serial ID.
     */
    private static final long serialVersionUID = 8582948930885311518L;

    @SuppressWarnings("unused")
    private static final String TAG = ConversationList.class.getSimpleName();

    /**
     * Maps the sorted, comma-joined participant key to its container; a later container with the
     * same key replaces the earlier one.
     */
    private HashMap<String, ConversationContainer> mNumbers = new HashMap<String, ConversationContainer>();
    /**
     * Maps the conversation type tag, "/" and the conversation ID to the container holding that
     * conversation.
     */
    private HashMap<String, ConversationContainer> mConversations = new HashMap<String, ConversationContainer>();

    public ConversationList() {
    }

    public ConversationList(int capacity) {
        super(capacity);
    }

    @Override
    public boolean addAll(
            Collection<? extends ConversationContainer> collection) {

        // Both indexes are merged from another ConversationList; other containers are indexed by
        // participants and by the conversations they hold. On a key clash, the incoming entry wins.
        final boolean changed = super.addAll(collection);
        if (changed && collection instanceof ConversationList) {
            final ConversationList other = (ConversationList) collection;

            mNumbers.putAll(other.mNumbers);
            mConversations.putAll(other.mConversations);
        }
        else if (changed) {
            // Each incoming container is indexed under its participant key and under the key of
            // every conversation it already holds.
            for (final ConversationContainer container : collection) {
                mNumbers.put(getKey(container.getParticipants()), container);
                for (final AbstractConversation conv : container.getAllConversations()) {
                    mConversations.put(getConvKey(conv), container);
                }
            }
        }
        return changed;
    }

    public ConversationContainer getFromRecipients(
            List<PhoneContact> recipients) {

        String key = getKey(recipients);

        return mNumbers.get(key);
    }

    /**
     * Each number is trimmed, and real phone numbers are cut to their caller-ID minimum-match
     * form. The parts are then sorted so that recipient order does not matter: A then B and B then
     * A both give "A,B". A null list gives a null key and an empty list gives "".
     */
    private String getKey(List<PhoneContact> recipients) {
        if (recipients == null)
            return null;

        final List<String> list = new ArrayList<String>(recipients.size());

        for (final PhoneContact recipient : recipients) {
            String addr = recipient.getPhoneNumber().trim();

            if (TelephonyWrapper.Mms.isPhoneNumber(addr)) {
                addr = PhoneNumberUtils.toCallerIDMinMatch(addr);
            }
            list.add(addr);
        }

        if (list.size() > 1) {
            Collections.sort(list);
        }
        return TextUtils.join(",", list);
    }

    public ConversationContainer getFromThreadID(long threadID) {
        // The key is built as in getConvKey, so only a DiskConversation with this thread ID is
        // found.
        return mConversations.get(DiskConversation.CONV_TYPE + "/"
                + threadID);
    }

    public ConversationContainer getFromSessionID(long sessionID) {
        return mConversations.get(ScheduledConversation.CONV_TYPE
                + "/"
                + sessionID);
    }

    public ConversationContainer getFromWebID(long webThreadID) {
        return mConversations.get(WebConversation.CONV_TYPE + "/"
                + webThreadID);
    }

    @Override
    public boolean add(ConversationContainer object) {
        // Only the participant index is updated here; the container's conversations become
        // findable once addConversation puts their keys in.
        if (super.add(object)) {
            mNumbers.put(getKey(object.getParticipants()), object);
            return true;
        }
        return false;
    }

    private ConversationContainer getContainerOf(AbstractConversation conv) {
        return mConversations.get(conv.getConversationType() + "/"
                + conv.getID());
    }

    public ConversationContainer addConversation(AbstractConversation conversation) {
        if (conversation == null)
            return null;

        // Determine if the conversation already exists
        ConversationContainer container = getContainerOf(conversation);

        // It exists: take it out so it is added again to the same container.
        // Otherwise look for a container with the same participants
        if (container != null) {
            // An already-indexed conversation is taken out first, so the add below replaces it in
            // the same container instead of duplicating it.
            removeConversation(conversation);
        } else {
            container = getFromRecipients(conversation.getParticipants());
        }

        // There was no such container, create a new one
        if (container == null) {
            // The new container starts from the conversation's participants, so its participant
            // key matches the one just searched for.
            container = new ConversationContainer(conversation.getParticipants());
            add(container);
        }

        // Returns null on null input or when the container does not accept the conversation; in
        // that case nothing is indexed.
        if (container.addConversation(conversation)) {
            mConversations.put(getConvKey(conversation), container);
            return container;
        }
        return null;
    }

    public boolean removeConversation(AbstractConversation conv) {
        ConversationContainer container = getContainerOf(conv);

        // The index entry is dropped only when the container reports a removal. The container
        // itself stays in the list even if it ends up empty.
        if (container != null && container.removeConversation(conv)) {
            container = mConversations.remove(getConvKey(conv));
            return true;
        }
        return false;
    }

    private static final String getConvKey(AbstractConversation conv) {
        return conv.getConversationType() + "/" + conv.getID();
    }
}
