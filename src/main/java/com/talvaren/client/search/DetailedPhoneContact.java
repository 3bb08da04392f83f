/*
 * PhoneContact that also keeps the phone type and a custom label, so the number can be shown with
 * its localized type name. Equality uses only the contact id and a phone-number comparison, not
 * the type or label.
 */
package com.talvaren.client.search;

import android.content.res.Resources;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.talvaren.client.entity.Contact;
import com.talvaren.client.entity.PhoneContact;

public class DetailedPhoneContact extends PhoneContact {

    private static final long serialVersionUID = 3178154571712054093L;
    /**
     * Raw label as stored by the system, used when the type is custom.
     */
    private String mLabel;
    private int mType;

    public DetailedPhoneContact(Contact contact, String phoneNumber, int type, String label) {
        super(contact, phoneNumber);
        this.mType = type;
        this.mLabel = label;
    }

    public DetailedPhoneContact(long contactID, String displayName, String phoneNumber, int type, String label) {
        super(displayName, Long.valueOf(contactID), phoneNumber);
        this.mType = type;
        this.mLabel = label;
    }

    public String getSystemLabel(){
        return mLabel;
    }

    public String getLabel(Resources res){
        // Phone.getTypeLabel returns the localized name for mType, or mLabel when the type is
        // custom and a label is given.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, mType, this.mLabel).toString();
    }

    @Override
    public boolean equals(Object another) {

        if(another == this){
            return true;
        }

        if (!(another instanceof DetailedPhoneContact)) {
            return false;
        }

        DetailedPhoneContact anotherContact = (DetailedPhoneContact)another;

        // Different contact ids are never equal, even when the numbers match.
        if(this.getContactID() != anotherContact.getContactID()){
            return false;
        }

        // PhoneNumberUtils.compare treats numbers that differ only in formatting as the same, so
        // two entries for one contact with differently formatted numbers are equal.
        if(!PhoneNumberUtils.compare(this.getPhoneNumber(), anotherContact.getPhoneNumber())){
            return false;
        }

        return true;
    }

}
