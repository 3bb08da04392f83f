package com.talvaren.client;

/**
 * This class contains version codes of app versions
 */
public final class VersionCodes {

    /**
     * Each constant names an app version code; later features carry higher codes.
     */
    public final static int RELEASE = 1;
    public final static int SYNC = 2;
    public final static int MQTT = 12;
    public final static int IMPROV_SYNC = 14;
    final static int LAST_SEEN = 17;
    public final static int TWO_DB = 19;

}
