/*
 * Projects and filters lists of SyncedAssociation by their server and device IDs. Each method
 * returns null for a null input list and otherwise builds a new list, leaving the caller's list
 * unchanged.
 */
package com.talvaren.client.util;

import com.talvaren.client.sync.SyncedAssociation;

import java.util.ArrayList;
import java.util.List;

public final class WebAssociationUtils {
	
	private WebAssociationUtils() {		
	}
	
	public static List<Long> getOnlyServerIDs(List<SyncedAssociation> 
			associationsWithServerIDs) {
		// One entry per association, in the input order.
		List<Long> serverIDs;
		if (associationsWithServerIDs == null)
			serverIDs = null;
		else {
			// Instantiation
			serverIDs = new ArrayList<Long>(associationsWithServerIDs.size());
			// Fill the array
			for (SyncedAssociation assoc : associationsWithServerIDs)
				serverIDs.add(assoc.getServerID());
		}
		return serverIDs;
	}
	
	public static List<Long> getOnlyDeviceIDs(List<SyncedAssociation> 
			associationsWithServerIDs) {
		// Same projection as getOnlyServerIDs, using each association's device ID.
		List<Long> deviceIDs;
		if (associationsWithServerIDs == null)
			deviceIDs = null;
		else {
			// Instantiation
			deviceIDs = new ArrayList<Long>(associationsWithServerIDs.size());
			// Fill the array
			for (SyncedAssociation assoc : associationsWithServerIDs)
				deviceIDs.add(assoc.getDeviceID());
		}
		return deviceIDs;
	}
	
	/**
	 * Returns a new list with the desired changes.
	 */
	public static List<SyncedAssociation> removeServerIDs(List<SyncedAssociation> 
			associationsWithServerIDs, List<Long> serverIDsToRemove) {
		List<SyncedAssociation> returning;
		if (associationsWithServerIDs == null)
			returning = null;
		else {
			returning = new ArrayList<SyncedAssociation>(
					associationsWithServerIDs);
			// Drop the associations whose server ID is to be removed
			long serverID;
			// Walks backwards so removing index i doesn't shift entries not yet visited; the long
			// ID is boxed for contains, so matches are by value, and serverIDsToRemove must be
			// non-null when the list has entries.
			for (int i = returning.size() - 1; i >= 0; --i) {
				serverID = returning.get(i).getServerID();
				if (serverIDsToRemove.contains(serverID))
					returning.remove(i);
			}
		}
		return returning;
	}
}
