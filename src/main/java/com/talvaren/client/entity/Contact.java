/*
 * Represents a contact by id, display name and optional lookup key, plus a change flag that
 * callers set and read; toString yields the display name so the object can be shown directly.
 */
package com.talvaren.client.entity;

import java.io.Serializable;

public class Contact implements Serializable {

	private static final long serialVersionUID = -2525520743761909635L;

	protected long contactID = -1;
	
	protected String displayName;
	
	protected String lookupKey;
	
	private boolean mHasChanges;
	
	public Contact(long id, String display_name) {
		contactID = id;
		displayName = display_name;
	}
	
	public Contact(long contactID, String displayName, String lookupKey) {
		super();
		this.contactID = contactID;
		this.displayName = displayName;
		this.lookupKey = lookupKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getContactID() {
		return contactID;
	}
	
	public boolean hasChanged() {
		return mHasChanges;
	}
	
	public void setHasChanges(boolean b) {
	    mHasChanges = b;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
	/**
	 * Two contacts match when they are the same object, or share an id and have equal display
	 * names, with two null names counting as equal; the lookup key and change flag are ignored,
	 * and a null argument gives false.
	 */
	public boolean isIdenticalTo(Contact someContact) {
		boolean result = false;
		
		if (someContact != null) {
			if (someContact == this) {
				result = true;
			} else if (getContactID() == someContact.getContactID()) {
				result = getDisplayName() == null ? someContact.getDisplayName() == null
						: getDisplayName().equals(someContact.getDisplayName());
			}
		}
		
		return result;
	}
}
