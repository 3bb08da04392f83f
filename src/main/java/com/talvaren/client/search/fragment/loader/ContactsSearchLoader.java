/*
 * Finds phone contacts matching a query by reading every phone-number row from the contacts
 * provider, sorted by display name, and filtering them in Java. A row matches when its number or
 * its display name contains the query; number-style matching is tried only when the query looks
 * like a phone number. Matching rows become DetailedPhoneContact entries, added only up to the
 * requested cap, while the running total still counts matches past the cap.
 */
package com.talvaren.client.search.fragment.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talvaren.client.search.DetailedPhoneContact;
import com.talvaren.client.search.SearchFinder;
import com.talvaren.client.search.SearchResults;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.util.Logger;

public class ContactsSearchLoader extends SearchLoader<DetailedPhoneContact> {

	public ContactsSearchLoader(Context context, String what, int maxResultCount) {
		super(context, what, maxResultCount);
	}

	@Override
	SearchResults<DetailedPhoneContact> loadInBackground(String mQuery, int maxResultCount) {
		SearchResults<DetailedPhoneContact> mResults = null;
		Cursor cur = null;
		
		int totalResultCount = 0;
		try
		{
			cur = getContext().getContentResolver().query(ContactSearch.CONTENT_URI,
					ContactSearch.PROJECTION, ContactSearch.SELECTION, ContactSearch.SELECTIONARGS,
					ContactSearch.SORT_ORDER);
			
			if (cur != null) {
				final boolean isLookingForNumber = TelephonyWrapper.Mms.isPhoneNumber(mQuery);
				
				mResults = new SearchResults<DetailedPhoneContact>(mQuery);
				
				while (cur.moveToNext()) {
					

					final String address = cur.getString(ContactSearch.COL_ADDRESS);
					
					boolean match = false;
					
					// A number-looking query is first tried with address matching. If that fails,
					// or the query is not a number, plain text matching on the address decides.
					if(isLookingForNumber && SearchFinder.containsAddress(address, mQuery))
					{
						match = true;
					}
					else
					{
						match = SearchFinder.containsText(address, mQuery);
					}

					final String  contactName = cur.getString(ContactSearch.COL_DISPLAY_NAME);
					
					match = match || SearchFinder.containsName(contactName, mQuery);
					
					if(match)
					{
						totalResultCount++;
						// Past the cap a match is counted but not built or added; RETURN_ALL
						// removes the cap. With a cap of 2 and 5 distinct matches, the list holds
						// 2 and the total is 5.
						if(maxResultCount != SearchLoader.RETURN_ALL && mResults.getResultCount() >= maxResultCount)
						{
							continue;
						}
						final long id = cur.getLong(ContactSearch.COL_CONTACTID);
						final int type = cur.getInt(ContactSearch.COL_TYPE) ;
						final String typeLabel = cur.getString(ContactSearch.COL_LABEL);
						DetailedPhoneContact pc = new DetailedPhoneContact(id, contactName, address, type,
								typeLabel);
						
						// A row rejected as already contained is taken back out of the total, so
						// it does not raise the count.
						if (!mResults.addIfNotContained(pc)) {
							totalResultCount --;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// The failure is logged and results gathered so far are still returned. The method
			// returns null only when the query itself threw or gave no cursor.
			Logger.log(ex);
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}

		if(mResults != null)
		{
			mResults.setTotalResultsCount(totalResultCount);
		}
		return mResults;
	}
	
	
	@SuppressWarnings("unused")
	private static class ContactSearch
	{
		private static final String SORT_ORDER = ContactsContract.Data.DISPLAY_NAME + " ASC";
		
		private static final String SELECTION = ContactsContract.Data.MIMETYPE + "=?";

		private static final String[] SELECTIONARGS = {
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
		};

		private static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
		private static final int COL_CONTACTID = 0;
		private static final int COL_DISPLAY_NAME = 1;
		private static final int COL_ADDRESS = 2;
		private static final int COL_TYPE = 3;
		private static final int COL_LABEL = 4;
		
		public static final String[] PROJECTION = { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.LABEL
		};
	}

}
