/*
 * Holds the server, device, thread and owner IDs plus two dates for one message link. It tests
 * whether another Relation or a ShortMessage refers to the same message by comparing device ID,
 * thread ID and date.
 */
package com.talvaren.client.sync;

import com.talvaren.client.entity.ShortMessage;

public class Relation {
    public Long serverID;
    public Long deviceID;
    public Long threadID;
    public Long ownerID;
    public Long date;
    public Long date_updated;

    public Relation(Long serverID, Long deviceID, Long threadID,
                    Long ownerID, Long date, Long date_updated) {
        this.serverID = serverID;
        this.deviceID = deviceID;
        this.threadID = threadID;
        this.ownerID = ownerID;
        this.date = date;
        this.date_updated = date_updated;
    }

    @Override
    public String toString() {
        return "serverID: " + serverID + '\n' +
                "deviceID: " + deviceID + '\n' +
                "threadID: " + threadID + '\n' +
                "ownerID: " + ownerID + '\n' +
                "date: " + date + '\n' +
                "date_updated: " + date_updated + '\n';
    }

    /**
     * Returns true only when this object's deviceID, threadID and date are all non-null and each
     * equals the other's; serverID, ownerID and date_updated play no part, and a null on the other
     * side simply fails its equals.
     */
    public boolean sameAs(Relation o) {
        if(o == null) {
            return false;
        }
        if(this.deviceID != null && this.threadID != null && this.date != null) {
            if(this.deviceID.equals(o.deviceID) && this.threadID.equals(o.threadID)
                    && this.date.equals(o.date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same three-field test as sameAs, except that deviceID is compared with the message's _ID.
     */
    public boolean matches(ShortMessage msg) {
        if(msg == null) {
            return false;
        }
        if(this.deviceID != null && this.threadID != null && this.date != null
                && this.deviceID.equals(msg._ID) && this.threadID.equals(msg.threadID) && this.date.equals(
                msg.date)) {
            return true;
        }
        return false;
    }
}
