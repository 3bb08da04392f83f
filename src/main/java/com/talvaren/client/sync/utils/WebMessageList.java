package com.talvaren.client.sync.utils;

import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * A list that contains WebMessages messages. This list uses special keysets
 * that will map every message to a HashMap object for faster retrieval
 * requests. This list implements a way to quickly remove messages from the list
 * by their unique device id or server web id property. This list-map assures
 * that there will be no messages contained twice -- or in other words
 * messages with same server ids, or same device ids
 */
public class WebMessageList extends ArrayList<WebMessage> {

	private static final long serialVersionUID = 8655280492347387026L;

	private static final String TAG = WebMessageList.class.getSimpleName();

	/**
	 * Lookup maps by device ID and by server ID. An ID of -1 means the message has none, and it is
	 * never stored as a key.
	 */
	private HashMap<Long, WebMessage> deviceIDKeys = new HashMap<Long, WebMessage>();
	private HashMap<Long, WebMessage> serverIDKeys = new HashMap<Long, WebMessage>();

	public WebMessageList() {
		super();
	}

	public WebMessageList(int capacity) {
		super(capacity);
	}

	@Override
	public boolean add(WebMessage message) {
		// Unlike addOrThrow, a duplicate ID is not reported. The message is left out and false is
		// returned.
		boolean result = false;
		try {
			result = addOrThrow(message);
		} catch (IllegalArgumentException e) {
		}
		return result;
	}

	/**
	 * Adds a message to the list-map or throw an IllegalArgumentException This
	 * method guarantees that a message with server web id or device id, if they
	 * are different from -1, is unique in the list
	 * 
	 * @param message
	 *            the message to add
	 */
	public boolean addOrThrow(WebMessage message) {
		// A null message is not added and gives false.
		if (message == null)
			return false;

		if (message.getWebSMSID() != -1L) {
			if (serverIDKeys.get(message.getWebSMSID()) != null)
				throw new IllegalArgumentException(
						"The WebMessageList contains an other message with server ID "
								+ message.getWebSMSID());
		}

		if (message.getDeviceSMSID() != -1L) {
			if (deviceIDKeys.get(message.getDeviceSMSID()) != null)
				throw new IllegalArgumentException(
						"The WebMessageList contains an other message with device ID "
								+ message.getDeviceSMSID());
			deviceIDKeys.put(message.getDeviceSMSID(), message);
		}

		// The server ID is stored only once both IDs are known to be free.
		if (message.getWebSMSID() != -1L)
			serverIDKeys.put(message.getWebSMSID(), message);

		return super.add(message);
	}

	/**
	 * Both keys are dropped together so the maps stay in step with the list.
	 */
	private void removeReferencesOf(WebMessage message) {
		deviceIDKeys.remove(message.getDeviceSMSID());
		serverIDKeys.remove(message.getWebSMSID());
	}

	/**
	 * Removes the message that has this server ID
	 */
	public WebMessage removeServerID(long serverID) {
		// The scan finds the index so that remove(int) can update both maps.
		for (int i = 0, size = size(); i < size; i++) {
			WebMessage o = get(i);

			if (o.getWebSMSID() == serverID) {
				return remove(i);
			}
		}

		return null;
	}

	/**
	 * Returns the message that has this server ID, without removing it from the
	 * WebMessageList
	 */
	public WebMessage getServerID(long serverID) {
		return serverIDKeys.get(serverID);
	}

	/**
	 * Removes the message that has this device ID
	 */
	public WebMessage removeDeviceID(long deviceID) {
		// The scan finds the index so that remove(int) can update both maps.
		for (int i = 0, size = size(); i < size; i++) {
			WebMessage o = get(i);

			if (o.getDeviceSMSID() == deviceID) {
				return remove(i);
			}
		}
		return null;
	}

	/**
	 * Returns the message that has this device ID, without removing it from the
	 * WebMessageList
	 */
	public WebMessage getDeviceID(long deviceID) {
		return deviceIDKeys.get(deviceID);
	}

	/**
	 * Retrieves the index into the list of where the given WebMessage object
	 * can be found, by using a O(n) efficiency query that counts a given
	 * message o to be ".equalsAsDuplicate(o)" as equal
	 * 
	 * @param o
	 *            the message to seek
	 * @return the index or -1 if not found
	 */
	public int indexOfDuplicate(WebMessage o) {
		// Duplicates are matched with equalsAsDuplicate rather than equals, so this scans every
		// element.
		if (o != null) {
			for (int i = 0, size = size(); i < size; i++) {
				WebMessage message = get(i);
				if (o.equalsAsDuplicate(message))
					return i;
			}

			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Removal by index also clears the message's map entries.
	 */
	@Override
	public WebMessage remove(int index) {
		WebMessage o = super.remove(index);
		if (o != null) {
			removeReferencesOf(o);
		}
		return o;
	}

	@Override
	public boolean remove(Object o) {
		if (o == null)
			return false;

		WebMessage message = Utils.as(WebMessage.class, o);
		// Map entries are cleared only when the list actually held the object.
		if (super.remove(o)) {
			removeReferencesOf(message);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The inherited bulk and replace methods go through add and remove, so the maps stay in step
	 * with the list.
	 */
	@Override
	public void clear() {
		super.clear();
		deviceIDKeys.clear();
		serverIDKeys.clear();
	}

	@Override
	public boolean addAll(Collection<? extends WebMessage> messages) {
		boolean changed = false;
		for (WebMessage message : messages)
			changed |= add(message);
		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> messages) {
		boolean changed = false;
		for (Object message : messages)
			while (remove(message))
				changed = true;
		return changed;
	}

	/**
	 * A message whose IDs another message holds is not set: the old one stays and, as in
	 * addOrThrow, an IllegalArgumentException is thrown.
	 */
	@Override
	public WebMessage set(int index, WebMessage message) {
		WebMessage old = remove(index);
		boolean added = false;
		try {
			added = addOrThrow(message);
		} finally {
			if (!added)
				addOrThrow(old);
			super.add(index, super.remove(size() - 1));
		}
		return old;
	}

	/**
	 * Removes the messages that contain the given server ids and returns how
	 * many were removed
	 */
	public int removeServerIDs(Collection<Long> serverIDs) {
		int removed = 0;

		// IDs with no matching message are not counted.
		for (Long ID : serverIDs) {
			if (removeServerID(ID) != null)
				removed++;
		}

		return removed;
	}

	/**
	 * Removes the messages that contain the given device ids and returns how
	 * many were removed
	 */
	public int removeDeviceIDs(Collection<Long> deviceIDs) {
		int removed = 0;

		// IDs with no matching message are not counted.
		for (Long ID : deviceIDs) {
			if (removeDeviceID(ID) != null)
				removed++;
		}

		return removed;
	}

}
