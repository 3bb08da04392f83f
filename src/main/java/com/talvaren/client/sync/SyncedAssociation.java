/*
 * Pairs a server message ID with a device SMS ID; SyncResponse.addAssoc creates these, and
 * toString prints them as "serverID,deviceSMSID".
 */
package com.talvaren.client.sync;

public class SyncedAssociation {

    private long mServerID;
    private long mDeviceSMSID;

    public SyncedAssociation(long serverID, long smsID){
        this.mServerID = serverID;
        this.mDeviceSMSID = smsID;
    }

    public long getDeviceID(){
        return this.mDeviceSMSID;
    }

    public long getServerID() {
        return this.mServerID;
    }

    @Override
    public String toString() {
        return mServerID + "," + mDeviceSMSID;
    }
}
