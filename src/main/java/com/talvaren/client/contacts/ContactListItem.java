/*
 * Builds one phone row of a contact from a ContactsContract Data cursor for list display.
 * getColumns gives the projection that from() reads back. The row can then be shown as text or
 * turned into a PhoneContact.
 */
package com.talvaren.client.contacts;

import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.test.Print;
import com.talvaren.client.util.RecipientList;

public class ContactListItem
{
	public String mDisplayName;
	public String mPhone;
	public String mPhoneType;
	/**
	 * -1 marks an ID that was not present in the cursor.
	 */
	public Long mContactID = -1L;
	public Long mPhoneID = -1L;
	public Long mPhotoId = -1L;
	
	/**
	 * Normalised form of mPhone produced by RecipientList.getKeyNumber.
	 */
	public String keyNumber;
	
	public boolean isFreeEnabled = false;
	
	public ContactListItem() {
	}
	
    /**
     * DATA1, DATA2 and DATA3 hold the number, type code and custom label for phone rows.
     */
    public static String[] getColumns() {
		String[] columns = new String[] {
			 Data._ID,
			 Data.CONTACT_ID,
			 Data.DISPLAY_NAME,
			 Data.DATA1,
			 Data.DATA2,
			 Data.DATA3
		 };
    	return columns;
    }
    
    /**
     * Reads the cursor's current row, which the caller must already have positioned. A column
     * missing from the projection leaves that field at its default instead of failing.
     */
    public static ContactListItem from(Resources res, Cursor cursor) {
    	final ContactListItem item = new ContactListItem();

		final int col_ID = cursor.getColumnIndex(Data._ID);
		final int col_cont_ID = cursor.getColumnIndex(Data.CONTACT_ID);
		final int col_display = cursor.getColumnIndex(Data.DISPLAY_NAME);
		final int col_phone = cursor.getColumnIndex(Data.DATA1);
		final int col_phone_type = cursor.getColumnIndex(Data.DATA2);
		final int col_phone_type_label = cursor.getColumnIndex(Data.DATA3);

			if (col_ID != -1) {
				item.mPhoneID = cursor.getLong(col_ID);
			}
			if (col_cont_ID != -1) {
				item.mContactID = cursor.getLong(col_cont_ID);
			}
			if (col_display != -1) {
				item.mDisplayName = cursor.getString(col_display);
			}
			if (col_phone != -1) {
				item.mPhone = cursor.getString(col_phone);
			}
			// Both columns are needed. Phone.getTypeLabel returns the localised name of the type
			// code, or the custom label text when the type is custom.
			if (col_phone_type != -1 && col_phone_type_label != -1) {
				item.mPhoneType = Phone.getTypeLabel(res,
						cursor.getInt(col_phone_type), cursor.getString(col_phone_type_label)).toString();
			}
			// Runs even when no number was read, so mPhone may be null here.
			item.keyNumber = RecipientList.getKeyNumber(item.mPhone);
		return item;
	}
    
    public String toString(boolean debug) {
    	if (debug) {
			return mContactID + " -> [" + mPhoneID + "] " +
				Print.str("DisplayName", mDisplayName) + " " +
				Print.str("Phone", mPhone) + " " +
				Print.str("Type", mPhoneType);
    	} else {
			// Falls back to Object.toString, since this class does not override it.
			return this.toString();
    	}
    }
	
	public PhoneContact toPhoneContact() {
		final PhoneContact pc = new PhoneContact(mDisplayName, mContactID, mPhoneID, mPhone);
		return pc;
    }
	
	/**
	 * Example: name "Ann" with phone "555" gives "Ann<555>".
	 */
	public CharSequence convertToString() {
		return mDisplayName + "<" + mPhone + ">";
	}
}
