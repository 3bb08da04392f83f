/*
 * Base type for conversations that holds the participants, date, snippet and ID. Subclasses supply
 * the conversation type, removal, message counts, read marking and the content cursor. Sorting
 * puts newer dates first. Equality and hashing combine the ID with the conversation type, so
 * conversations of different types with the same ID stay distinct.
 */
package com.talvaren.client.conversation;

import android.content.Context;
import android.database.Cursor;

import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractConversation implements Comparable<AbstractConversation> {

    public static final class ConversationContentsColumns {
        public static final String CONVERSATION_TYPE = "conv_type"; 

    }
    
	protected List<PhoneContact> mParticipants;
	protected long mDate;
	protected String mSnippet;
	
	@Override
	public int compareTo(AbstractConversation another) {
		final long val = another.getDate();

		// Sorts by date in descending order: comparing date 200 against 100 returns -1, so newer
		// conversations come first.
		if (mDate > val) {
			return -1;
		}

		if (mDate < val) {
			return 1;
		}

		return 0;
	}
	
	public long getID(){
		return mID;
	}
	protected long mID;

	public abstract int getConversationType();
	public abstract boolean removeConversation(Context context);
	public abstract int getUnreadMessageCount();
	public abstract int getMessageCount();
	
	public void setSnippet(String snippet){
		mSnippet = snippet;
	}
	
	@Override
	public String toString() {
		return mID+" "+mParticipants+" \""+mSnippet+"\"";
	}
	
	protected AbstractConversation(){
		// The list starts empty rather than null, and getParticipants returns this same list, so
		// callers' edits change it.
		mParticipants = new ArrayList<PhoneContact>();
	}

	public List<PhoneContact> getParticipants() {
		return mParticipants;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		this.mDate = date;
	}

	public String getSnippet() {
		return mSnippet;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}
		
		if (o == this) {
			return true;
		}
		final AbstractConversation conv = Utils.as(AbstractConversation.class, o);
		if (conv != null) {
			// Dates are not checked here, so two conversations with equal dates compare as 0 yet
			// may be unequal.
			return conv.getConversationType() == getConversationType() && conv.mID == mID;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Folds the 64-bit ID into an int by XOR-ing its high and low halves, then mixes in the
		// type, matching the fields equals checks.
		int result = (int) (mID ^ (mID >>> 32));
		result = 31 * result + getConversationType();
		return result;
	}
	
	public Cursor queryContentsCursor(Context context) {
		Cursor cur = onQueryCursor(context);
		return cur;
	}
	
	protected abstract Cursor onQueryCursor(Context context);
	
	public abstract boolean markAsRead(final Context context);
}
