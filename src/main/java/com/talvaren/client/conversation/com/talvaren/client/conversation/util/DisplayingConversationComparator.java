/*
 * Orders conversations newest first by their getDate value, returning 0 for equal dates. For
 * example, dates 200 and 100 compare to -1, so 200 comes first. A single shared instance is
 * created on the first getInstance call.
 */
package com.talvaren.client.conversation.com.talvaren.client.conversation.util;

import com.talvaren.client.conversation.AbstractConversation;

import java.util.Comparator;

public class DisplayingConversationComparator implements Comparator<AbstractConversation> {
    private static DisplayingConversationComparator sInstance;

    public static DisplayingConversationComparator getInstance() {
        if (sInstance == null) {
            sInstance = new DisplayingConversationComparator();
        }
        return sInstance;
    }

    @Override
    public int compare(AbstractConversation lhs, AbstractConversation rhs) {
        long lhsDate, rhsDate;

        lhsDate = lhs.getDate();
        rhsDate = rhs.getDate();

        if (lhsDate > rhsDate)
            return -1;
        if (lhsDate < rhsDate)
            return 1;
        return 0;
    }
}
