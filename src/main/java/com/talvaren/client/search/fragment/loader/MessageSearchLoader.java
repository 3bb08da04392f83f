/*
 * Searches message bodies in two sources: device SMS through the content resolver, and web
 * messages in the local web_smss table, each with a case-insensitive substring match in SQL.
 * loadInBackground runs the device search first with the full cap, then gives the web search only
 * the cap left over, and merges both result sets while summing their totals. Each finder walks its
 * whole cursor so the total counts every matching row, but builds WebMessage objects only for rows
 * within its cap, then closes the cursor.
 */
package com.talvaren.client.search.fragment.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.search.SearchResults;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class MessageSearchLoader extends SearchLoader<WebMessage>
{
	public MessageSearchLoader(Context context, String mQuery, int max) {
		super(context, mQuery, max);
	}

	
	@Override
	public SearchResults<WebMessage> loadInBackground(String query, int maxResultCount) {
		final SearchResults<WebMessage> results = new SearchResults<WebMessage>(query);
		
		SearchResults<WebMessage> deviceMessages = findDeviceMessages(query, maxResultCount);
		if(deviceMessages != null)
		{
			results.addAllResultsIfNotContained(deviceMessages);
			results.setTotalResultsCount(deviceMessages.getTotalCount());
		}
		// The leftover cap is the requested cap minus the device results actually kept, never
		// below zero. For a cap of 10 with 7 device hits the web search gets 3. With 10 or more
		// device hits it gets 0, which lists no web rows but still counts them.
		int remainingMax;
		if(maxResultCount == SearchLoader.RETURN_ALL)
		{
			remainingMax = SearchLoader.RETURN_ALL;
		}
		else
		{
			int deviceResultCount = results.getResultCount();
			remainingMax = maxResultCount - deviceResultCount;
			if(remainingMax < 0) remainingMax = 0;
		}
		SearchResults<WebMessage> webMessages = findWebMessages(query, remainingMax);
		if(webMessages != null)
		{
			// The device total is read before the merge and the web total is added to it, so the
			// final total is the sum of both finders' counts.
			int count = results.getTotalCount();
			results.addAllResultsIfNotContained(webMessages);
			results.setTotalResultsCount(count+webMessages.getTotalCount());
		}
		
		
		return results;
	}
	
	private SearchResults<WebMessage> findWebMessages(String selectionArg, int maxResultCount)
	{
		// The query is wrapped in % wildcards, made into an SQL string literal by sqlEscapeString,
		// and both sides are upper-cased, so a search for ab matches text containing AB or ab.
		final String selection = "UPPER(text) LIKE UPPER("
				+DatabaseUtils.sqlEscapeString("%"+selectionArg+"%")+" )";
		SearchResults<WebMessage> webSearchResults = null;
		Cursor cur = null;
		List<WebMessage> results = null;
		int totalResultCount = 0;
		try
		{
			HolaDBHelper helper = HolaDBHelper.getHelper(getContext());
			// The query runs while holding the helper's monitor, so it does not overlap other code
			// that synchronizes on the same helper.
			synchronized (helper) {
				cur = helper.getDB().query("web_smss", WebMessageSearchQuery.PROJECTION,
						selection, null, null, null, WebMessageSearchQuery.SORT_ORDER);
			}
			if(cur != null)
			{
				results = new ArrayList<WebMessage>(cur.getCount());
				while(cur.moveToNext())
				{
					if(maxResultCount == SearchLoader.RETURN_ALL || totalResultCount < maxResultCount)
					{				
						final long msgID = cur.getLong(WebMessageSearchQuery.INDEX_ID);
						final long threadID = cur.getLong(WebMessageSearchQuery.INDEX_THREAD_ID);
						final int type = cur.getInt(WebMessageSearchQuery.INDEX_TYPE);
						final String address_from = cur.getString(WebMessageSearchQuery.INDEX_ADDRESS_FROM);
						final String address_to = cur.getString(WebMessageSearchQuery.INDEX_ADDRESS_TO);
						final String text = cur.getString(WebMessageSearchQuery.INDEX_TEXT);
						final long date = cur.getLong(WebMessageSearchQuery.INDEX_DATE);
						final long ownerID = cur.getLong(WebMessageSearchQuery.INDEX_OWNER_ID);
						final int sending_method = cur.getInt(WebMessageSearchQuery.INDEX_SENDING_METHOD);
						final int desc = cur.getInt(WebMessageSearchQuery.INDEX_DESC);
						
						final WebMessage message = WebMessage.buildWebMessage(msgID, threadID, ownerID, date,
								address_from, address_to, text, type, desc, 1,
								sending_method);
						results.add(message);
					}
					totalResultCount++;
				}
				webSearchResults = new SearchResults<WebMessage>(results, selectionArg, totalResultCount);
			}
		}
		catch(Exception ex)
		{
			// On failure the error is logged, and the rows built so far are returned with the
			// count reached instead of null.
			Logger.log(ex);
			webSearchResults = new SearchResults<WebMessage>(results, selectionArg, totalResultCount);
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		return webSearchResults;
	}
	
	private SearchResults<WebMessage> findDeviceMessages(String selectionArg, int maxResultCount)
	{

		// Applies the same case-insensitive %query% match as the web search, here to the SMS body
		// column of the telephony provider.
		final String selection = "UPPER(" + TelephonyWrapper.Sms.BODY + ") LIKE UPPER("
				+ DatabaseUtils.sqlEscapeString("%" + selectionArg + "%") + " )";
		SearchResults<WebMessage> deviceSearchResult = null;
		Cursor cur = null;
		List<WebMessage> results = null;
		int totalResultCount = 0;
		try
		{
			
			cur = getContext().getContentResolver().query(DiskMessageSearchQuery.SEARCH_URI,
					DiskMessageSearchQuery.PROJECTION, 
					selection,null,
					DiskMessageSearchQuery.SORT_ORDER);
			if(cur != null)
			{
				results = new ArrayList<WebMessage>(cur.getCount());
				while(cur.moveToNext())
				{
					if(maxResultCount == SearchLoader.RETURN_ALL || totalResultCount < maxResultCount)
					{
						final long msgID = cur.getLong(DiskMessageSearchQuery.INDEX_ID);
						final long threadID = cur.getLong(DiskMessageSearchQuery.INDEX_THREAD_ID);
						final String address = cur.getString(DiskMessageSearchQuery.INDEX_ADDRESS);
						
						final String body = cur.getString(DiskMessageSearchQuery.INDEX_BODY);						
						final long date = cur.getLong(DiskMessageSearchQuery.INDEX_DATE);
						final int type = cur.getInt(DiskMessageSearchQuery.INDEX_TYPE);
						final WebMessage message = WebMessage.buildDeviceMessage(getContext(), msgID, threadID, date,
								address, body, type, TelephonyWrapper.Sms.STATUS_NONE, 1);
						// The sent date is read only when the platform supports it, which is also
						// when the projection includes the extra DATE_SENT column. Without that
						// column, index 6 would fall outside the projection.
						if(TelephonyWrapper.Compatibility.supportsDateSent())
						{
							message.setDateSent(cur.getLong(DiskMessageSearchQuery.INDEX_DATE_SEND));
						}
						results.add(message);
					}
					totalResultCount++;
				}
				deviceSearchResult = new SearchResults<WebMessage>(results, selectionArg, totalResultCount);
			}
		}
		catch(Exception ex)
		{
			Logger.log(ex);
			deviceSearchResult = new SearchResults<WebMessage>(results, selectionArg, totalResultCount);
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		return deviceSearchResult;
	}
	
	
	/**
	 * The column indices here must follow the order of PROJECTION. INDEX_DATE_SEND exists only in
	 * the projection built when supportsDateSent is true.
	 */
	private static class DiskMessageSearchQuery
	{
		static final int INDEX_ID = 0;
		static final int INDEX_THREAD_ID = 1;
		static final int INDEX_ADDRESS = 2;
		static final int INDEX_BODY = 3;
		static final int INDEX_DATE = 4;
		static final int INDEX_TYPE = 5;
		static final int INDEX_DATE_SEND = 6;
		
		
		static final String SORT_ORDER = TelephonyWrapper.Sms.DEFAULT_SORT_ORDER;
		static final Uri SEARCH_URI = TelephonyWrapper.Sms.CONTENT_URI;
		public static String[] PROJECTION;
		/**
		 * The projection is chosen once, when the class is initialised, based on whether the
		 * platform supports a sent-date column.
		 */
		static
		{
			if(TelephonyWrapper.Compatibility.supportsDateSent())
			{
				PROJECTION = new String[]
				{
						BaseColumns._ID,
						TelephonyWrapper.Sms.THREAD_ID, TelephonyWrapper.Sms.ADDRESS, TelephonyWrapper.Sms.BODY,
						TelephonyWrapper.Sms.DATE,
						TelephonyWrapper.Sms.TYPE,
						TelephonyWrapper.Sms.DATE_SENT
				};
			}
			else
			{
				PROJECTION = new String[]
						{
							BaseColumns._ID,
							TelephonyWrapper.Sms.THREAD_ID, TelephonyWrapper.Sms.ADDRESS, TelephonyWrapper.Sms.BODY,
							TelephonyWrapper.Sms.DATE,
							TelephonyWrapper.Sms.TYPE
				};
			}
		}
	}
	
	/**
	 * The indices match positions in PROJECTION. Rows are sorted by msts, newest first, and msts
	 * is read back as the message date.
	 */
	private static class WebMessageSearchQuery {
		private static final int INDEX_ID = 0;
		public static final int INDEX_THREAD_ID = 1;
		public static final int INDEX_TYPE = 2;
		public static final int INDEX_ADDRESS_FROM = 3;
		public static final int INDEX_ADDRESS_TO = 4;
		public static final int INDEX_TEXT = 5;
		public static final int INDEX_DATE = 6;
		public static final int INDEX_OWNER_ID = 7;
		public static final int INDEX_SENDING_METHOD = 8;
		public static final int INDEX_DESC = 9;

		private static final String SORT_ORDER = "msts DESC";
		private static final String[] PROJECTION = new String[] {
				"sms_id", "web_thread_id",
				"sms_type_id", "address_from",
				"address_to", "text", "msts",
				"device_id", "sms_method_id",
				"desc"
		};
	}
	
	
}
