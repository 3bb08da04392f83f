package com.talvaren.client.sync.utils;

import com.talvaren.client.sync.SyncedAssociation;
import com.talvaren.client.util.WebAssociationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that holds SyncedAssociations. This list adds the support of
 * retrieving relevant data with O(n) efficiency, by retrieving the counterpart
 * Web or Device id, given the other id.
 */
public class SyncedAssociationList extends ArrayList<SyncedAssociation> {

	/**
	 * Instantiates a new SyncedAssociationList with a given initial size
	 */
	public SyncedAssociationList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Linear scan returning the first match, or -1 when no association has this server ID.
	 */
	public long getDeviceSMSIDCounterpart(long webSMSID) {
		for (int i = 0, size = size(); i < size; i++) {
			SyncedAssociation assoc = get(i);

			if (assoc.getServerID() == webSMSID)
				return assoc.getDeviceID();
		}

		return -1L;
	}

	/**
	 * Linear scan returning the first match, or -1 when no association has this device ID.
	 */
	public long getWebSMSIDCounterpart(long deviceSMSID) {
		for (int i = 0, size = size(); i < size; i++) {
			SyncedAssociation assoc = get(i);

			if (assoc.getDeviceID() == deviceSMSID)
				return assoc.getServerID();
		}

		return -1L;
	}

	/**
	 * Get a list only of server web ids of these ones related with this list.
	 */
	public List<Long> serverIDs() {
		// Returns null, not an empty list, when there are no associations.
		return size() == 0 ? null : WebAssociationUtils.getOnlyServerIDs(this);
	}

	/**
	 * Get a list only of device ids of these associations related with this list.
	 */
	public List<Long> deviceIDs() {
		// Returns null, not an empty list, when there are no associations.
		return size() == 0 ? null : WebAssociationUtils.getOnlyDeviceIDs(this);
	}
}
