/*
 * Holds one device contact with its phone and email entries. It serialises the contact into the
 * "contact" SOAP element sent to the server and compares contacts by content so that changed
 * contacts can be found. equals looks at name, phones and emails; strictEquals also requires the
 * device IDs to match.
 */
package com.talvaren.client.contacts;

import com.talvaren.client.connect.entity.EmailEntry;
import com.talvaren.client.connect.entity.ISerializable;
import com.talvaren.client.connect.entity.PhoneEntry;
import com.talvaren.client.util.ConnectionUtils;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class ContactItem implements ISerializable
{
	private static final long serialVersionUID = 7393397000109919097L;

	private static final String KEY_CONTACT = "contact";
	private static final String KEY_DEVICE_CONTACT_ID = "device_contact_id";
	private static final String KEY_DISPLAY_NAME = "display_name";
	private static final String KEY_PHONES = "phones";
	private static final String KEY_EMAILS = "emails";
	
	Long _ID;
	String display_name;
	ArrayList<PhoneEntry> phones;
	ArrayList<EmailEntry> emails;
	
	/**
	 * The lists are stored as given, not copied, so later changes by the caller show up here.
	 */
	public ContactItem(long contactID, String display_name,
		ArrayList<PhoneEntry> phones, ArrayList<EmailEntry> emails)
	{
		this._ID = contactID;
		this.display_name = display_name;
		this.phones = phones;
		this.emails = emails;
	}
	
	/**
	 * Ignores _ID. Phones and emails are compared position by position, so the same numbers in a
	 * different order count as unequal. phones must be non-null on both sides. When this item has
	 * null emails, the other side's emails are not checked at all.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result;
		if (o == null) {
			result = false;
		} else if (o == this) {
			result = true;
		} else {
			ContactItem comparing = Utils.as(ContactItem.class, o);
			if (comparing == null) {
				result = false;
			} else if (!Utils.compare(display_name, comparing.display_name)) {
				result = false;
			} else {
				// A size mismatch ends early. For example, 2 phones against 3 is unequal before
				// any entry is compared.
				int phoneSize = phones.size();
				if (phoneSize != comparing.phones.size()) {
					result = false;
				} else {
					for (int i = 0; i < phoneSize; i++) {
						if (!phones.get(i).equals(comparing.phones.get(i))) {
							return false;
						}
					}
					if (emails != null) {
						int emailSize = emails.size();
						if (comparing.emails == null || emailSize != comparing.emails.size()) {
							return false;
						}
						for (int i = 0; i < emailSize; i++) {
							if (!emails.get(i).equals(comparing.emails.get(i))) {
								return false;
							}
						}
						return true;
					}
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * First needs Utils.compare to accept both _ID values, then falls back to the content
	 * comparison in equals.
	 */
	public boolean strictEquals(Object o) {
		boolean result = false;
		if (o != null) {
			if (o == this) {
				result = true;
			} else {
				ContactItem comparing = Utils.as(ContactItem.class, o);
				if (comparing != null && Utils.compare(_ID, comparing._ID)) {
					result = equals(o);
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds contact{device_contact_id, display_name, phones?, emails?}. The display name goes
	 * through ConnectionUtils.sanitizeXml, and each list container is added as an unnamed child
	 * only when it holds entries. Example: two phones and no emails give a phones element with two
	 * children and no emails element.
	 */
	@Override
	public SoapObject toSoapObject()
	{
		SoapObject contact = new SoapObject("", KEY_CONTACT);
		
		contact.addProperty(KEY_DEVICE_CONTACT_ID, String.valueOf(_ID));
		contact.addProperty(KEY_DISPLAY_NAME, ConnectionUtils.sanitizeXml(display_name));
		SoapObject phonesObj = new SoapObject("", KEY_PHONES);
		SoapObject emailsObj = new SoapObject("", KEY_EMAILS);
		{
			if (phones != null && !phones.isEmpty()) {
				int size = phones.size();
				for (int i = 0; i < size; i++) {
					phonesObj.addProperty("", phones.get(i).toSoapObject());
				}
				contact.addProperty("", phonesObj);
			}
			if (emails != null && !emails.isEmpty()) {
				int size = emails.size();
				for (int i = 0; i < size; i++) {
					emailsObj.addProperty("", emails.get(i).toSoapObject());
				}
				contact.addProperty("", emailsObj);
			}
		}
		
		return contact;
	}
	
	@Override
	public String toString() {
		return display_name + " " + phones + " " + emails;
	}
}
