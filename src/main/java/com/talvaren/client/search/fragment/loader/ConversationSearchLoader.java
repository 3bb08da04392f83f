/*
 * Searches the conversations held in the ConversationsManager cache, keeping those with a
 * participant whose number or display name contains the query. Matches are copied into a new
 * ConversationList up to the requested cap. resultCount keeps counting every match, so the
 * returned SearchResults carries both the capped list and the full total.
 */
package com.talvaren.client.search.fragment.loader;

import android.content.Context;

import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.conversation.com.talvaren.client.conversation.util.ConversationList;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.search.SearchFinder;
import com.talvaren.client.search.SearchResults;
import com.talvaren.client.telephony.TelephonyWrapper;

public class ConversationSearchLoader extends SearchLoader<ConversationContainer>
{
	@SuppressWarnings("unused")
	public static final String TAG = ConversationSearchLoader.class.getSimpleName();
	public static final boolean DEBUG = false;
	
	public ConversationSearchLoader(Context context, String mQuery, int maxResultCount) {
		super(context, mQuery, maxResultCount);
	}

	@Override
	public SearchResults<ConversationContainer> loadInBackground(String query, int maxResultCount) {
		
		
		final ConversationList resultList = new ConversationList();
		int resultCount = 0;
		final boolean isLookingForAddress = TelephonyWrapper.Mms.isPhoneNumber(query);
		/* 
		 * It's safe to use getCache, because we copy the data to a new structure
		 * The data structure itself isn't changed. 
		 */
		ConversationList cachedList = ConversationsManager.getInstance().getCache();
		for (ConversationContainer conv : cachedList) {
			if(containsShortAddress(isLookingForAddress, query, conv))
			{
				// RETURN_ALL disables the cap. For a cap of 3 and 7 matching conversations, 3 are
				// listed and the total is 7.
				if(maxResultCount == ConversationSearchLoader.RETURN_ALL || resultCount < maxResultCount)
				{
					resultList.add(conv);
				}
				resultCount++;
			}
		}

		return new SearchResults<ConversationContainer>(resultList, query, resultCount);
	}

	/**
	 * Returns true at the first participant that matches by number (when the query looks like a
	 * phone number), by address text, or by display name. A conversation with no participants
	 * never matches.
	 */
	private boolean containsShortAddress(boolean isLookingForNumber, String query, ConversationContainer conv)
	{
		boolean result = true;
		final int count = conv.getParticipantCount();
		for(int i = 0; i < count ; i++)
		{
			PhoneContact participant = conv.getParticipant(i);
			final String display = participant.getDisplayName();
			final String address = participant.getPhoneNumber();
			boolean match = false;
			
			if(isLookingForNumber && SearchFinder.containsAddress(address, query))
			{
				match = true;
			}
			else
			{
				match = SearchFinder.containsText(address, query);
			}
			if(!match)
			{			
				match = match || SearchFinder.containsName(display, query);
			}
			if(match)
			{
				return result;
			}
		}
		result = false;
		return result;
	}
	
}
