/*
 * Exposes the server ID and thread ID that an implementing object is tied to.
 */
package com.talvaren.client.sync;

public interface RemoteAssociation {

    public long getServerID();

    public long getThreadID();

}
