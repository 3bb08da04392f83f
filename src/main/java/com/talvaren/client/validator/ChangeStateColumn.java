package com.talvaren.client.validator;

/**
 * Integer states carried by ValidationChange. Callers compare them directly, so the values must
 * stay distinct.
 */
public interface ChangeStateColumn {
    
    public static final String CHANGE_STATE = "change_state";
    public static final int STATE_UPDATED = 0;
    public static final int STATE_ADDED = 1;
    public static final int STATE_REMOVED = 2;

}
