/*
 * A list of recipients tagged with the session id they were scheduled under, readable only within
 * this package.
 */
package com.talvaren.client.entity;

import java.util.ArrayList;

public class ScheduledRecipientList extends ArrayList<PhoneContact> {
    private static final long serialVersionUID = -5257020417088510117L;
    private long session_id;
    
    public ScheduledRecipientList(long session_id) {
        this.session_id = session_id;
    }
    
    long getSessionID() {
        return session_id;
    }
}
