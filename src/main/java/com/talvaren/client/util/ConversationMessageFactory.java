/*
 * Turns the current row of a message cursor into a MessageDescription. The cursor's source type
 * selects between a web message item, read column by column here, and a disk message item, which
 * reads the cursor itself. A single instance is created lazily and keeps the application context
 * of the first caller in a static field.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.database.Cursor;

import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.ui.adapter.entity.DiskMessageItem;
import com.talvaren.client.ui.adapter.entity.MessageDescription;
import com.talvaren.client.ui.adapter.entity.WebMessageItem;

public final class ConversationMessageFactory {
	private static final String TAG = ConversationMessageFactory.class.getSimpleName();
	
	private static ConversationMessageFactory sInstance = null;
	private static Context mContext = null;
	
	private ConversationMessageFactory(Context context) {
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Only the first call's context is used; contexts passed later are ignored.
	 */
	public static ConversationMessageFactory getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ConversationMessageFactory(context);
		}
		
		return sInstance;
	}
	
	/**
	 * Lets MessagingUtils derive the source type from the cursor row before dispatching.
	 */
	public MessageDescription createMessage(Cursor cursor) {
		return createMessage(cursor, MessagingUtils.extractMessageSource(cursor));
	}
	
	/**
	 * Throws on a null or closed cursor. An unknown source type is only logged, and the method
	 * returns null, so callers must handle a null result.
	 */
	public MessageDescription createMessage(Cursor cursor, int sourceType) {
		if (cursor == null || cursor.isClosed()) {
			throw new RuntimeException("Given cursor is invalid");
		}
		
		MessageDescription ret = null;
		if (sourceType == WebConversation.CONV_TYPE) {
			ret = buildWebMessage(cursor);
		} else if (sourceType == DiskConversation.CONV_TYPE) {
			ret = buildDiskMessage(cursor);
		} else {
			Logger.w(TAG, "Unable to create mesage - uknown source type ["+sourceType+"]");
		}
		
		return ret;
	}
	
	private MessageDescription buildDiskMessage(Cursor cursor) {
		return new DiskMessageItem(mContext, cursor);
	}
	
	/**
	 * Reads the columns by name from the cursor's current row; the caller must have moved the
	 * cursor onto a valid row first.
	 */
	private MessageDescription buildWebMessage(Cursor cur) {
		int colID = cur.getColumnIndex("sms_id");
		long serverID = cur.getLong(colID);

		int colThreadID = cur.getColumnIndex("web_thread_id");
		long webThreadID = cur.getLong(colThreadID);

		int colOWnerID = cur.getColumnIndex("device_id");
		long ownerID = cur.getLong(colOWnerID);

		int colDate = cur.getColumnIndex("msts");
		long date = cur.getLong(colDate);

		int colFrom = cur.getColumnIndex("address_from");
		String from = cur.getString(colFrom);

		int colTo = cur.getColumnIndex("address_to");
		String to = cur.getString(colTo);

		int colText = cur.getColumnIndex("text");
		String text = cur.getString(colText);

		int colType = cur.getColumnIndex("sms_type_id");
		int type = cur.getInt(colType);

		int colDesc = cur.getColumnIndex("desc");
		int desc = cur.getInt(colDesc);

		int colRead = cur.getColumnIndex("read");
		int read = cur.getInt(colRead);

		int colSendingMethod = cur.getColumnIndex("sms_method_id");
		int sendingMethod = cur.getInt(colSendingMethod);

		return new WebMessageItem(serverID, webThreadID, ownerID, date, from, to, text, type, desc, read, sendingMethod);
	}
}
