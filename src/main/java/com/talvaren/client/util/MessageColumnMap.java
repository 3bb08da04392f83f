/*
 * Resolves, once per cursor, the index of each column of a combined SMS/MMS conversation
 * projection, so row readers can use the public COL_ fields instead of looking names up per row.
 * CONVERSATION_PROJECTION is fixed when the class loads. The constructor takes a cursor and the
 * projection it was queried with, checks that their column counts agree, fills COLUMNMAP and
 * resolves every named column, throwing when one is missing.
 */
package com.talvaren.client.util;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.talvaren.client.telephony.TelephonyWrapper;

public class MessageColumnMap {
	/**
	 * Identity map in which entry i holds i, since the cursor's columns must match the projection
	 * one to one; stays null when the constructor received a null cursor.
	 */
	public int[] COLUMNMAP;

    public int COL_ID;
    public int COL_THREAD_ID;
    public int COL_ADDRESS;
    public int COL_BODY;
    public int COL_DATE;
    public int COL_READ;
    public int COL_TYPE;
    public int COL_STATUS;
    public int COL_LOCKED;
    public int COL_MMS_SIZE;
    public int COL_TYPE_DISCRIMINATOR_COLUMN;

    public int COL_MMSSUBJECT_CHARSET;
    public int COL_MMSMESSAGE_TYPE;
    public int COL_MMSMESSAGE_BOX;
    public int COL_MMSDELIVERY_REPORT;
    public int COL_MMSREAD_REPORT;
    public int COL_MMSERROR_TYPE;
    public int COL_MMSLOCKED;
    public int COL_MMSSTATUS;
    public int COL_MMSTEXT_ONLY;
    public int COL_MMSREAD;
    public int COL_MMSSUBJECT;
    public int COL_MMSEXPIRY;

	public MessageColumnMap(Cursor cursor, String[] PROJECTION) {
		
			// A null cursor leaves every field at its default, so COLUMNMAP stays null and each
			// COL_ index is 0; getIndex then has no array to read.
			if (cursor != null) {
				// Only the count is compared against the projection: a cursor with the right
				// number of columns in another order passes, and the named lookups below still
				// find the real positions.
				int len = PROJECTION.length;
                //sanity check
                if(cursor.getColumnCount() != len)
                    throw new IllegalArgumentException("Cursor column count differs from projections size.");

				// Each entry of COLUMNMAP maps a column position to its cursor index.
				COLUMNMAP = new int[len];
				for (int i = 0; i < len; i++) {
					COLUMNMAP[i] = i;
				}

                // getColumnIndexOrThrow throws IllegalArgumentException when a name is absent, so
                // a cursor lacking any of these columns fails here rather than on the first row
                // read.
                COL_TYPE_DISCRIMINATOR_COLUMN = cursor.getColumnIndexOrThrow(TelephonyWrapper.MmsSms.TYPE_DISCRIMINATOR_COLUMN);
                COL_ID = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                COL_THREAD_ID = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.Conversations.THREAD_ID);
                COL_ADDRESS = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.ADDRESS);
                COL_BODY = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.BODY);
                COL_DATE = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.DATE);
                COL_READ = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.READ);
                COL_TYPE = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.TYPE);
                COL_STATUS = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.STATUS);
                COL_LOCKED = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.LOCKED);

                //MMS
                COL_MMSSUBJECT = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.SUBJECT);
                COL_MMSSUBJECT_CHARSET = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.SUBJECT_CHARSET);
                COL_MMSREAD = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.READ);
                COL_MMSMESSAGE_TYPE = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.MESSAGE_TYPE);
                COL_MMSMESSAGE_BOX = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.MESSAGE_BOX);
                COL_MMSDELIVERY_REPORT = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.DELIVERY_REPORT);
                COL_MMSREAD_REPORT = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.READ_REPORT);
                COL_MMSERROR_TYPE = cursor.getColumnIndexOrThrow(TelephonyWrapper.MmsSms.PendingMessages.ERROR_TYPE);
                COL_MMSLOCKED = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.LOCKED);
                COL_MMSSTATUS = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.STATUS);
                COL_MMSTEXT_ONLY = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.TEXT_ONLY);
                COL_MMSEXPIRY = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.EXPIRY);
                COL_MMS_SIZE = cursor.getColumnIndexOrThrow(TelephonyWrapper.Mms.MESSAGE_SIZE);
            }
	}	
	
	/**
	 * Returns the index for a projection position, which with the identity map is the position
	 * itself; for example, getIndex(5) is 5. A position outside 0..length-1 throws
	 * ArrayIndexOutOfBoundsException, and the int is boxed to Integer.
	 */
	public Integer getIndex(final int col) {
		return COLUMNMAP[col];
	}
	
	/**
	 * Assigned once in the static block; buildConversationProjection hands out this same array, so
	 * writing into it changes it for every caller.
	 */
	public static final String[] CONVERSATION_PROJECTION;

    static{
        final String[] srcProjection;
        // Chosen once at class load: with date-sent support the projection has 24 columns, with
        // Sms.DATE_SENT last, and otherwise 23; the first 23 are identical and in the same order
        // in both, and date-sent gets no COL_ field.
        if(TelephonyWrapper.Compatibility.supportsDateSent()){
            srcProjection = new String[]{
                    TelephonyWrapper.MmsSms.TYPE_DISCRIMINATOR_COLUMN,
                    BaseColumns._ID,
                    TelephonyWrapper.Sms.Conversations.THREAD_ID,
                    TelephonyWrapper.Sms.ADDRESS,
                    TelephonyWrapper.Sms.BODY,
                    TelephonyWrapper.Sms.DATE,
                    TelephonyWrapper.Sms.READ,
                    TelephonyWrapper.Sms.TYPE,
                    TelephonyWrapper.Sms.STATUS,
                    TelephonyWrapper.Sms.LOCKED,

                    TelephonyWrapper.Mms.SUBJECT,
                    TelephonyWrapper.Mms.SUBJECT_CHARSET,
                    TelephonyWrapper.Mms.MESSAGE_SIZE,
                    TelephonyWrapper.Mms.READ,
                    TelephonyWrapper.Mms.MESSAGE_TYPE,
                    TelephonyWrapper.Mms.MESSAGE_BOX,
                    TelephonyWrapper.Mms.DELIVERY_REPORT,
                    TelephonyWrapper.Mms.READ_REPORT,
                    TelephonyWrapper.MmsSms.PendingMessages.ERROR_TYPE,
                    TelephonyWrapper.Mms.LOCKED,
                    TelephonyWrapper.Mms.STATUS,
                    TelephonyWrapper.Mms.TEXT_ONLY,
                    TelephonyWrapper.Mms.EXPIRY,
                    TelephonyWrapper.Sms.DATE_SENT,
            };
        } else {
            srcProjection = new String[]{
                    TelephonyWrapper.MmsSms.TYPE_DISCRIMINATOR_COLUMN,
                    BaseColumns._ID,
                    TelephonyWrapper.Sms.Conversations.THREAD_ID,
                    TelephonyWrapper.Sms.ADDRESS,
                    TelephonyWrapper.Sms.BODY,
                    TelephonyWrapper.Sms.DATE,
                    TelephonyWrapper.Sms.READ,
                    TelephonyWrapper.Sms.TYPE,
                    TelephonyWrapper.Sms.STATUS,
                    TelephonyWrapper.Sms.LOCKED,

                    TelephonyWrapper.Mms.SUBJECT,
                    TelephonyWrapper.Mms.SUBJECT_CHARSET,
                    TelephonyWrapper.Mms.MESSAGE_SIZE,
                    TelephonyWrapper.Mms.READ,
                    TelephonyWrapper.Mms.MESSAGE_TYPE,
                    TelephonyWrapper.Mms.MESSAGE_BOX,
                    TelephonyWrapper.Mms.DELIVERY_REPORT,
                    TelephonyWrapper.Mms.READ_REPORT,
                    TelephonyWrapper.MmsSms.PendingMessages.ERROR_TYPE,
                    TelephonyWrapper.Mms.LOCKED,
                    TelephonyWrapper.Mms.STATUS,
                    TelephonyWrapper.Mms.TEXT_ONLY,
                    TelephonyWrapper.Mms.EXPIRY,
            };
        }
        CONVERSATION_PROJECTION = srcProjection;
    }

    /**
     * Returns the shared CONVERSATION_PROJECTION array itself, not a copy.
     */
    public static String[] buildConversationProjection(){
        return CONVERSATION_PROJECTION;
    }
}
