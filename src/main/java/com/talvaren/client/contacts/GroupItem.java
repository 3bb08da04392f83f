/*
 * Holds one contact group and the device IDs of its member contacts, and serialises it as a
 * "group" SOAP element. Members are appended in call order. Because equality compares that list
 * position by position, the order in which add is called decides whether two groups match.
 */
package com.talvaren.client.contacts;

import com.talvaren.client.connect.entity.ISerializable;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class GroupItem implements ISerializable
{
	private static final long serialVersionUID = 5733152564060813367L;

	private static final String KEY_GROUP = "group";
	private static final String KEY_DEVICE_GROUP_ID = "device_group_id";
	private static final String KEY_DEVICE_CONTACT_IDS = "device_contact_ids";
	private static final String KEY_DEVICE_CONTACT_ID = "device_contact_id";
	private static final String KEY_NAME = "name";
	
	/**
	 * Compared only by equals(o, true); plain equals ignores it.
	 */
	public long device_group_id;
	String name;
	List<Long> device_contact_ids;
	
	public GroupItem(long groupID, String groupTitle)
	{
		this.device_group_id = groupID;
		this.name = groupTitle;
		this.device_contact_ids = new ArrayList<Long>();
	}
	
	public void add(Long contactID) {
		device_contact_ids.add(contactID);
	}
	
	@Override
	public String toString()
	{
		final String ter = "\n";
		return "grpID: " + device_group_id + ter +
			"grpName: " + name + ter +
			"ids: " + device_contact_ids.toString();
	}

	@Override
	public SoapObject toSoapObject()
	{
		// The ID is sent as a decimal string, for example 42 becomes "42".
		SoapObject group = new SoapObject("", KEY_GROUP);
		
		group.addProperty(KEY_DEVICE_GROUP_ID, String.valueOf(device_group_id));
		group.addProperty(KEY_NAME, name);
		
		final SoapObject listofContacts = new SoapObject("", KEY_DEVICE_CONTACT_IDS);
		
		// Each ID becomes a repeated device_contact_id property inside device_contact_ids.
		for (Long l : device_contact_ids) {
			listofContacts.addProperty(KEY_DEVICE_CONTACT_ID, String.valueOf(l));
		}
		
		// A group with no members is sent without a device_contact_ids element.
		if (listofContacts.getPropertyCount() > 0) {
			group.addProperty("", listofContacts);
		}
		
		return group;
	}
	
	/**
	 * With strict false, two groups with different IDs but the same name and member list are
	 * equal. name must be non-null on this side. Members are checked in order, so [1, 2] and [2,
	 * 1] differ.
	 */
	public boolean equals(Object o, boolean strict) {
		final GroupItem comparing = Utils.as(GroupItem.class, o);
		boolean result;
		if (comparing == null) {
			result = false;
		} else if (strict && device_group_id != comparing.device_group_id) {
			result = false;
		} else if (!name.equals(comparing.name)) {
			result = false;
		} else {
			final int contactSize = device_contact_ids.size();
			if (contactSize != comparing.device_contact_ids.size()) {
				result = false;
			} else {
				for (int i = 0; i < contactSize; i++) {
					if (device_contact_ids.get(i).compareTo(comparing.device_contact_ids.get(i)) != 0) {
						return false;
					}
				}
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		return equals(o, false);
	}
	
	/**
	 * Uses only name and members, which matches non-strict equals: groups that differ only in ID
	 * hash the same. List hashing depends on order, in line with equals.
	 */
	@Override
	public int hashCode() {
		return 31 * (name == null ? 0 : name.hashCode()) + device_contact_ids.hashCode();
	}
}
