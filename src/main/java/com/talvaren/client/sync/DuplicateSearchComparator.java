/*
 * Supplies one shared Comparator over WebMessage objects; getInstance creates it on the first call
 * and returns that same instance on every later call.
 */
package com.talvaren.client.sync;

import java.util.Comparator;

public class DuplicateSearchComparator implements Comparator<WebMessage> {

    public static DuplicateSearchComparator sInstance;

    public static DuplicateSearchComparator getInstance() {
        if(sInstance == null) {
            sInstance = new DuplicateSearchComparator();
        }
        return sInstance;
    }

    @Override
    public int compare(WebMessage theOne, WebMessage theOther) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
