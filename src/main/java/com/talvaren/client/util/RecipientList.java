/*
 * Keeps an insertion-ordered set of message recipients, keyed by a normalized phone number so that
 * one number written with different separators maps to one entry. Contacts enter through add,
 * addNumber or addContactfromAddress, and each of these builds its key with getKeyNumber. Callers
 * then read back the addresses, the lone recipient or a copy of the contacts. Most map access
 * locks on the instance, and the Parcelable methods write and read a count followed by key/contact
 * pairs in the same order.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.talvaren.client.entity.PhoneContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class RecipientList implements Parcelable {
	public RecipientList() {
	}
	
	/**
	 * Returns false only for a null contact. An existing key is overwritten, but the entry keeps
	 * its original place in the insertion order.
	 */
	public boolean add(PhoneContact recipient) {
		if (recipient == null) {
			return false;
		} else {
			String key = getKeyNumber(recipient.getPhoneNumber());
			synchronized (this) {
				this.put(key, recipient);
			}
			return true;
		}
	}
	
	/**
	 * Null elements are skipped because add rejects them, but a null list throws when the loop
	 * starts.
	 */
	public void addAll(List<PhoneContact> particpants) {
		for (PhoneContact c : particpants)
			add(c);
		
	}
	
	/**
	 * A null key returns null without touching the map.
	 */
	private PhoneContact get(String key) {
		if (key == null)
			return null;
		
		synchronized (this) {
			return this.data_map.get(key);			
		}
	}
	
	private void put(String key, PhoneContact value) {
		synchronized (this) {
			this.data_map.put(key, value);			
		}
	}
	
	public int size() {
		synchronized (this) {
			return data_map.size();			
		}
	}
	
	private Set<String> keySet() {
		synchronized (this) {
			return data_map.keySet();			
		}
	}
	
	public Collection<PhoneContact> values() {
		synchronized (this) {
			return data_map.values();			
		}
	}
	
	public boolean containsKey(String key) {
		synchronized (this) {
			return data_map.containsKey(key);			
		}
	}
	
	public void clear() {
		synchronized (this) {
			data_map.clear();			
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		synchronized (this) {
			// The count is written first so the reader knows how many pairs follow. Java monitors
			// are reentrant, so the nested size and get calls take the lock this block already
			// holds.
			int N = size();
			dest.writeInt(N);
			if (N > 0) {
				for(String key : keySet()) {
					dest.writeString(key);
					PhoneContact value = get(key);
					dest.writeParcelable(value, flags);
				}
			}
		}
	}
	
	public static final Parcelable.Creator<RecipientList> CREATOR = new Parcelable.Creator<RecipientList>() {
		public RecipientList createFromParcel(Parcel in) {
			return new RecipientList(in);
		}
		
		public RecipientList[] newArray(int size) {
			return new RecipientList[size];
		}
	};
	
	/**
	 * Must read exactly what writeToParcel wrote, in the same order: an int count, then a string
	 * and a parcelable for each entry. PhoneContact's class loader is needed to create the nested
	 * objects.
	 */
	public RecipientList(Parcel source) {
		int N = source.readInt();
		for (int i = 0; i < N; i++) {
			String key = source.readString();
			PhoneContact value = source.readParcelable(PhoneContact.class.getClassLoader());
			this.put(key, value);			
		}
	}
	
	/**
	 * Returns a new list on every call, and an empty list rather than null when there are no
	 * recipients.
	 */
	public List<String> getAddresses() {
		List<String> toRet;
		if (!isEmpty()) {
			toRet = new ArrayList<String>();
			for(PhoneContact con : data_map.values()) {
				toRet.add(con.getPhoneNumber());
			}
		} else {
			toRet = new ArrayList<String>();
		}
		
		return toRet;
	}
	
	/**
	 * Gives the number of the earliest-inserted recipient, or null when the list is empty.
	 */
	public String getAddress() {
		synchronized (this) {
			for(PhoneContact con : data_map.values()) {
				return con.getPhoneNumber();
			}
			
		}
		return null;
	}
	
	/**
	 * An address that resolves to no contact is stored as a bare-number entry instead.
	 */
	public void addContactfromAddress(Context context, String address) {
		PhoneContact con = ContactUtils.addressToContact(context.getContentResolver(), address);
		if (con != null) {
			add(con);
		} else {
			addNumber(address);
		}
	}
	
	public void addNumber(String address) {
		if (!TextUtils.isEmpty(address)) {
			String keyNumber = getKeyNumber(address);
			synchronized (this) {
				data_map.put(keyNumber, new PhoneContact(address));
			}
		}
	}
	
	public boolean isEmpty() {
		if (this.data_map != null) {
			synchronized (this) {
				return this.data_map.isEmpty();
			}
			
		} else {
			throw new NullPointerException("data_map is null!");
		}
	}
	
	/**
	 * True only for exactly one entry that reports isContact(); a single bare number gives false.
	 */
	public boolean isSingleContact() {
		boolean toRet = false;
		if (!isEmpty()) {
			if (this.size() == 1) {
				for(String key : keySet()) {
					PhoneContact pc = get(key);
					if (pc != null && pc.isContact()) {
						toRet = true;
						break;
					}
				}
			}
		}
		
		return toRet;
	}
	
	/**
	 * Returns null both when the list is empty and when it has several recipients.
	 */
	public PhoneContact getIfOnlyRecipient() {
		if (this.size() == 1) {
			for (String key : keySet()) {
				return get(key);
			}
		}
		
		return null;
	}
	
	public void remove(String key) {
		synchronized (this) {
			data_map.remove(key);			
		}
	}
	
	/**
	 * The old entry is found by the key of pc's number. Its replacement is a bare-number contact
	 * and goes to the end of the order.
	 */
	public void change(PhoneContact pc, String numberNew) {
		remove(getKeyNumber(pc.getPhoneNumber()));
		PhoneContact contact = new PhoneContact(numberNew);
		add(contact);
	}
	
	/**
	 * Example: "555-123-4567" strips to "5551234567", which has ten characters and becomes the
	 * key. "12-34" strips to "1234", which is shorter than seven, so "12-34" is kept as it is.
	 * Null and empty input come back unchanged.
	 */
	public static String getKeyNumber(String address) {
		String toRet = address;
		if (!TextUtils.isEmpty(address)) {
			toRet = PhoneNumberUtils.stripSeparators(address);
			if (toRet.length() < 7) {
				toRet = address;
			} 
		} 
		
		return toRet;
	}
	
	public void removeNumber(String address) {
		remove(getKeyNumber(address));
	}
	
	/**
	 * Produces text such as "size: 2" followed by a new line and then the keys in brackets.
	 */
	public String toString(boolean list) {		
		return new StringBuilder()
				.append("size: ")
				.append(data_map.size())
				.append("\n")
				.append(Arrays.toString(data_map.keySet().toArray()))
				.toString();
	}
	
	public String toStringNames(Context context) {
		return ContactUtils.toStringCommaSeperatedName(context, data_map.values());
	}
	
	/**
	 * Copies the values, so changing the returned list leaves the map alone.
	 */
	public List<PhoneContact> getPhoneContacts() {
		return new ArrayList<PhoneContact>(data_map.values());
	}

    /**
     * Insertion order decides which entry getAddress returns and the order of the parcel output.
     */
    final LinkedHashMap<String, PhoneContact> data_map = new LinkedHashMap<String, PhoneContact>();
}
