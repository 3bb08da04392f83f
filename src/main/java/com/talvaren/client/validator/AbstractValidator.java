package com.talvaren.client.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Diffs two lists of Validatable items by unique ID and keeps the resulting changes until the next
 * startValidation call.
 */
public abstract class AbstractValidator {
    
    private static final String TAG = AbstractValidator.class.getSimpleName();
    public static final boolean DEBUG = false;
    
    private boolean validatedCalled = false;
    protected List<ValidationChange> mChanges = new ArrayList<ValidationChange>();

    public abstract List<Validatable> getNewValues();
    public abstract List<Validatable> getPreviousValues();

    /**
     * Old results are cleared first, so a run that throws on null input leaves the change list
     * empty.
     */
    public void startValidation() throws RuntimeException{
        mChanges.clear();
        List<Validatable> newValues = getNewValues();
        if (newValues == null) {
            throw new RuntimeException("Cannot pass NULL as new values");
        }
        List<Validatable> previousValues = getPreviousValues();
        if (previousValues == null) {
            throw new RuntimeException("Cannot pass NULL as previous values");
        }
        
        // Do the validation here
        List<ValidationChange> modifications = validate(newValues, previousValues);
        
        validatedCalled = true;
        // Changes that onModified recorded through addChange are already in mChanges, so they come
        // before the ones validate returned.
        mChanges.addAll(modifications);
        
        onValidationDone(newValues, previousValues, modifications);
    }

    protected void onValidationDone(List<Validatable> newValues,
            List<Validatable> previousValues,
            List<ValidationChange> modifications) {
    }
    
    /**
     * Merge walk over both lists. Example: new IDs [1,3,4] and previous [2,3] give 1 added and 2
     * removed, 3 compared with hasBeenModified, and 4 added from the leftovers.
     */
    protected List<ValidationChange> validate(List<Validatable> newValues,
            List<Validatable> previousValues) {
        validatedCalled = true;
        int modified = 0, added = 0, removed = 0;
        int sizeA = newValues.size();
        int sizeB = previousValues.size();

        List<ValidationChange> changes = new ArrayList<ValidationChange>();
        // If both the passed containers are empty return the changes
        if (sizeA == 0 && sizeB == 0) {
            return changes;
        } else if (sizeA > 0 && sizeB == 0) {
            int size = newValues.size();
            for (int i = 0; i < size; i++) {
                Validatable e = newValues.get(i);
                changes.add(new ValidationChange(e, ChangeStateColumn.STATE_ADDED));
            }
            return changes;
        } else if (sizeA == 0 && sizeB > 0) {
            int size = previousValues.size();
            for (int i = 0; i < size; i++) {
                Validatable e = previousValues.get(i);
                changes.add(new ValidationChange(e, ChangeStateColumn.STATE_REMOVED));
            }
            return changes;
        }
        
        int indexA = 0, indexB = 0;
        // Both containers are expected to be ordered by ID in ascending order
        Validatable a, b;
        // A do-while is fine here because the empty cases have returned already, so both lists
        // hold at least one item.
        do {
                a = newValues.get(indexA);
                b = previousValues.get(indexB);
                
            if (a.getUniqueID() > b.getUniqueID()) {
                changes.add(new ValidationChange(b, ChangeStateColumn.STATE_REMOVED));
                ++indexB;
                removed++;
            } else if (a.getUniqueID() < b.getUniqueID()){
                changes.add(new ValidationChange(a, ChangeStateColumn.STATE_ADDED));
                ++indexA;
                added++;
            } else {
                if (a.hasBeenModified(b)) {
                    if (!onModified(a, b)) {
                        // Just add it on the list since the class does not have any knowledge of avatar_transaction
                        changes.add(new ValidationChange(a, ChangeStateColumn.STATE_UPDATED));
                    }
                    modified++;
                }
                
                ++indexA;
                ++indexB;
            }
        }
        while (indexA < sizeA && indexB < sizeB);
        
        // Reached the end of the 'previous' but the 'new' still has items
        int remainingA = sizeA - indexA;                            
        int remainingB = sizeB - indexB;
        // At most one side has leftovers, since the loop stops as soon as either index reaches its
        // end.
        if (remainingA > 0) {
            for (int i=0; i<remainingA; i++) {
                a = newValues.get(indexA + i);
                changes.add(new ValidationChange(a, ChangeStateColumn.STATE_ADDED));
                added++;
            }
        } else if (remainingB > 0) {
            for (int i=0; i<remainingB; i++) {
                b = previousValues.get(indexB + i);
                changes.add(new ValidationChange(b, ChangeStateColumn.STATE_REMOVED));
                removed++;
            }
        }
        
        return changes;
    }
    
    /**
     * Notification that an item has been modified. Override if you want to keep the transaction on track when they get uploaded to the server.
     * If this method returns FALSE, the validation class will create it's own ValidationChange object and add it to the changes, else,
     * the subclass should add it's own transaction information if it returns TRUE.
     * @param a the new value
     * @param b the previous value
     * @return TRUE if the subclass handled the change itself
     */
    protected boolean onModified(Validatable a, Validatable b) {
        return false;
    }
    
    /**
     * Lets an onModified override record its own change. It goes straight into mChanges, not into
     * the list validate returns.
     */
    protected void addChange(Validatable a, int state) {
        mChanges.add(new ValidationChange(a, state));
    }
    
    /**
     * Throws until a validation has run.
     */
    public boolean containsModifications() {
        if (!validatedCalled)
            throw new RuntimeException("containsModifications() cannot be called without calling validate() first");
        return !mChanges.isEmpty();
    }
    
    public List<ValidationChange> getModifications() {
        if (!validatedCalled)
            throw new RuntimeException("getModifications() cannot be called without calling validate() first");
        // Returns the internal list itself, which the next startValidation clears and refills.
        return mChanges;
    }

    /**
     * IDs must be unique within each list, and each list must be sorted by them for the merge
     * walk.
     */
    public interface Validatable {
        public boolean hasBeenModified(Validatable b);
        public long getUniqueID();
    }

}
