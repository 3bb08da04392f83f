package com.talvaren.client.validator;

public class ValidationChange {
    
    /**
     * -1 matches none of the ChangeStateColumn states.
     */
    private int state = -1;
    private Object object;
    
    /**
     * The state is stored unchecked. A value outside ChangeStateColumn makes isAdded, isUpdated
     * and isRemoved all return false.
     */
    public ValidationChange(Object e, int stateAdded) {
        state = stateAdded;
        object = e;
    }
    
    public int getState() {
        return state;
    }
    
    public String toString() {
        String strState = "";
        switch (state) {
        case ChangeStateColumn.STATE_ADDED:
            strState = "+";
            break;
        case ChangeStateColumn.STATE_REMOVED:
            strState = "-";
            break;
        case ChangeStateColumn.STATE_UPDATED:
            strState = "~";
            break;
        // An unknown state prints with an empty marker, for example " 42".
        default:
            break;
        }
        
        
        return strState + " " + object;
    }
    
    public Object getObject() {
        return object;
    }
    
    public boolean isAdded() {
        return state == ChangeStateColumn.STATE_ADDED;
    }
    
    public boolean isUpdated() {
        return state == ChangeStateColumn.STATE_UPDATED;
    }
    
    public boolean isRemoved() {
        return state == ChangeStateColumn.STATE_REMOVED;
    }
    

}
