/*
 * Represents one message recipient: a phone number or other address, optionally tied to a Contact.
 * Equality and hashing follow the number, not the contact: equals uses loose phone-number matching
 * when the number looks like one and exact text otherwise. Instances travel as Parcelables or
 * Serializables, static helpers convert between recipient lists and number lists, and display
 * helpers prefer the contact name over the number.
 */
package com.talvaren.client.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhoneContact implements Serializable, Parcelable {
    protected static final String TAG = "PhoneContact";
    private static final long serialVersionUID = 2646077005143421761L;
    private Contact contact;
    private String phoneNumber;

    @Override
    public String toString() {
        return contact != null ? contact.getDisplayName() : this.phoneNumber;
    }

    /**
     * Returns -1 for a bare number with no contact, the same marker the parcel format uses.
     */
    public long getContactID() {
        return contact == null ? -1 : contact.getContactID();
    }

    public PhoneContact(String displayName, Long contactID, String address) {
        // A null contact id leaves the recipient as a bare number and drops the display name.
        if (contactID != null)
            this.contact = new Contact(contactID, displayName, null/* no lookup*/);
        this.phoneNumber = address;
    }

    public PhoneContact(String display_name, Long contact_id, Long phoneId, String phoneNumber) {
        if (contact_id != null)
            this.contact = new Contact(contact_id, display_name, null/* no lookup*/);

        this.phoneNumber = phoneNumber;
    }

    @Override
    public int hashCode() {
        // Hash only the trailing digits that the loose number comparison in equals relies on.
        return PhoneNumberUtils.toCallerIDMinMatch(this.phoneNumber).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        PhoneContact rhs = Utils.as(PhoneContact.class, obj);
        if (rhs == null) {
            return false;
        }

        // The choice between loose and exact comparison is made from this object's number.
        final boolean isANumber = TelephonyWrapper.Mms.isPhoneNumber(this.phoneNumber);
        // In case that phone is a number return the result of the comparition between the two phones
        // otherwise use simple comparition of strings
        return isANumber ? PhoneNumberUtils.compare(this.phoneNumber, rhs.phoneNumber)
                : this.phoneNumber.equals(rhs.phoneNumber);
    }

    // - - - - - - - - - Implementation for Parcelable interface - - - - - - - - -
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes contact id, name, lookup key and number in this fixed order; the Parcel
        // constructor reads them back in the same order, so both must change together.
        if (contact != null) {
            dest.writeLong(contact.contactID);
            dest.writeString(contact.displayName);
            dest.writeString(contact.lookupKey);
        } else {
            // A missing contact is written as id -1 with two null strings so the layout never
            // varies.
            dest.writeLong(-1);
            dest.writeString(null);
            dest.writeString(null);
        }
        dest.writeString(phoneNumber);
    }

    public PhoneContact(Parcel src) {
        long contactID = src.readLong();
        String displayName = src.readString();
        String lookUpKey = src.readString();

        // Only ids above -1 rebuild a Contact, so a contact whose own id is -1 comes back as a
        // bare number; the change flag is not carried.
        if (contactID > -1) {
            this.contact = new Contact(contactID, displayName, lookUpKey);
        }
        this.phoneNumber = src.readString();
    }

    public static final Parcelable.Creator<PhoneContact> CREATOR = new Parcelable.Creator<PhoneContact>() {
        public PhoneContact createFromParcel(Parcel pc) {
            return new PhoneContact(pc);
        }


        public PhoneContact[] newArray(int size) {
            return new PhoneContact[size];
        }

    };
    // - - - - - - - - - End of Parcelable implementation - - - - - - - - - - - -


    public PhoneContact(String address) {
        this.phoneNumber = address;
    }

    public PhoneContact(Contact contact, String number) {
        this.contact = contact;
        this.phoneNumber = number;
    }

    /**
     * Joins name and number, as in Home <555 0100>, when the contact has a non-empty name that
     * differs from the number; otherwise returns the number alone.
     */
    public String getLabeledString() {
        if (contact != null) {
            String display = contact.getDisplayName();
            if (!TextUtils.isEmpty(display) && !display.equals(phoneNumber)) {
                return display + " <" + phoneNumber + ">";
            }
        }
        return phoneNumber;
    }

    public boolean isRegisteredNumber() {
        // Asks the shared RegisteredNumbersCache whether this number is registered.
        return RegisteredNumbersCache.getInstance().isRegistered(phoneNumber);
    }

    public boolean isContact() {
        return contact != null;
    }

    public String getDisplayName() {
        String display;
        // Falls back to the number when there is no contact or its name is null or empty.
        if (contact == null) {
            display = this.phoneNumber;
        } else {
            display = contact.getDisplayName();
            if (TextUtils.isEmpty(display)) {
                display = this.phoneNumber;
            }
        }
        return display;
    }

    public boolean isTALVAREN() {
        // True only for an exact, case-sensitive match with the fixed label text.
        return phoneNumber.equals("HOLA SMS");
    }

    public Contact getContact() {
        return this.contact;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Keeps list order; a null list gives null rather than an empty list.
     */
    public static List<String> getPhoneNumbers(List<PhoneContact> recipients) {
        List<String> numbers = null;

        if (recipients == null) {
            numbers = null;
        } else {
            final int size = recipients.size();
            numbers = new ArrayList<String>(size);

            for (int i = 0; i < size; i++) {
                numbers.add(recipients.get(i).getPhoneNumber());
            }
        }

        return numbers;
    }

    /**
     * Wraps the address in a one-element list, so the result always holds exactly one bare-number
     * recipient.
     */
    public static List<PhoneContact> toPhoneContacts(String address) {
        List<String> list = new ArrayList<String>(1);
        list.add(address);

        return toPhoneContacts(list);
    }

    /**
     * Each number becomes a recipient without a contact; null in gives null out.
     */
    public static List<PhoneContact> toPhoneContacts(List<String> numbers) {
        List<PhoneContact> cont;

        if (numbers == null) {
            cont = null;
        } else {
            final int size = numbers.size();
            cont = new ArrayList<PhoneContact>(size);

            for (int i = 0; i < size; i++) {
                cont.add(new PhoneContact(numbers.get(i)));
            }
        }

        return cont;
    }

    /**
     * Call only when isContact is true, since the contact's id and name are read directly.
     */
    public String[] toCursorRow() {
        return new String[] { BaseColumns._ID, String.valueOf(contact.contactID),
                        contact.displayName, this.phoneNumber,
                        "data2",
                        "data3" };
    }
}
