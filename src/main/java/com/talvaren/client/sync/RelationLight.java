/*
 * Keeps the same six values as Relation in primitive longs, so none can be null and an unset value
 * reads as 0. Its only behaviour is a toString that prints one labelled value per line.
 */
package com.talvaren.client.sync;

public class RelationLight {
    private long serverID;
    private long deviceID;
    private long threadID;
    private long ownerID;
    private long date;
    private long date_updated;

    public RelationLight(long serverID, long deviceID, long threadID,
                         long ownerID, long date, long date_updated) {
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
}
