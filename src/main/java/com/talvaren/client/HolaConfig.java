/*
 * Holds MMS and messaging settings as static values: fixed defaults for the user agent, the UA
 * profile header and the message size, plus thumbnail sizes and the MMS switch read from resources
 * once when the class loads. Getters return these values unchanged, and nothing in this class
 * changes them after loading.
 */
package com.talvaren.client;

import android.content.res.Resources;

public class HolaConfig {

    private static final String DEFAULT_HTTP_KEY_X_WAP_PROFILE = "x-wap-profile";
    private static final String DEFAULT_UAPROFURL = "http://www.google.com/oha/rdf/ua-profile-kila.xml";

    private static final String DEFAULT_USER_AGENT = "Android-Mms/2.0";
    private static String mUaProfTagName = DEFAULT_HTTP_KEY_X_WAP_PROFILE;
    private static String mUaProfUrl = DEFAULT_UAPROFURL;
    public static boolean mMmsEnabled = false;
    private static boolean mNotifyWapMMSC = true;

    public static boolean grouped_enabled = false;

    /**
     * 300 * 1024 gives 307200 bytes.
     */
    private static int mMaxMessageSize = 300 * 1024; //by default max size is 300k
    private static int mThumbnailHeight;
    private static int mThumbnailWidth;

    private static long mHttpSocketTimeout;

    static {
        Resources res = App.getContext().getResources();
        mThumbnailHeight = res.getDimensionPixelSize(R.dimen.message_thumbnail_height);
        mThumbnailWidth = res.getDimensionPixelSize(R.dimen.message_thumbnail_width);
        mMmsEnabled = res.getBoolean(R.bool.isMMSEnabled);
        mHttpSocketTimeout = 60000;
    }

    public static int getThumbnailHeight() {
        return mThumbnailHeight;
    }

    public static int getThumbnailWidth() {
        return mThumbnailWidth;
    }

    public static String getUserAgent() {
        return DEFAULT_USER_AGENT;
    }

    public static String getUaProfTagName() {
        return mUaProfTagName;
    }

    public static String getUaProfUrl() {
        return mUaProfUrl;
    }

    public static String getHttpParams() {
        return null;
    }

    public static String getHttpParamsLine1Key() {
        return null;
    }

    /**
     * Maximum mms message size, 300kb by default.
     */
    public static int getMaxMessageSize() {
        return mMaxMessageSize;
    }
    

	/**
	 * Stored as a long but returned as an int; the 60000 ms set at load time fits easily in int
	 * range.
	 */
	public static int getHttpSocketTimeout() {
		return (int) mHttpSocketTimeout;
	}

    public static boolean getNotifyWapMMSC() {
        return mNotifyWapMMSC;
    }
}
