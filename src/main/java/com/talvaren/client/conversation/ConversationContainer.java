package com.talvaren.client.conversation;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;

import com.talvaren.client.App;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.R;
import com.talvaren.client.conversation.com.talvaren.client.conversation.util.DisplayingConversationComparator;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.data.UnreadCountCache;
import com.talvaren.client.entity.Contact;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.util.Counter;
import com.talvaren.client.util.IndexPair;
import com.talvaren.client.util.IndexedMergedCursor;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the conversations of every type that share one participant list. Equality and hash use
 * only the participants, and containers sort newest displaying date first.
 */
public class ConversationContainer implements Comparable<ConversationContainer> {
	private static final String TAG = ConversationContainer.class.getSimpleName();

	/**
	 * Shared by every container. Each column index is looked up on the first row of its source and
	 * then reused, so all cursors of one source must have the same column layout.
	 */
	private static IndexedMergedCursor.SortLogic mLogic = new IndexedMergedCursor.SortLogic() {
		private int INDEX_WEB_DATE = -1;
		private int INDEX_SMS_DATE = -1;

		private void initSMScol(Cursor cursor) {
			if (INDEX_SMS_DATE == -1) {
				INDEX_SMS_DATE = cursor.getColumnIndexOrThrow(TelephonyWrapper.Sms.DATE);
			}
		}

		private void initWebcol(Cursor cursor) {
			if (INDEX_WEB_DATE == -1) {
				INDEX_WEB_DATE = cursor.getColumnIndexOrThrow("msts");
			}
		}

		@Override
		public IndexPair createPair(Cursor c) {
			IndexPair pair;
			final int source = MessagingUtils.extractMessageSource(c);
			final int colIndex;
			// Disk rows take their date from the SMS date column, in seconds for MMS. Rows from any
			// other source read "msts".
			if (source == DiskConversation.CONV_TYPE) {
				initSMScol(c);
				colIndex = INDEX_SMS_DATE;
			} else {
				initWebcol(c);
				colIndex = INDEX_WEB_DATE;
			}
			// The pair keeps the row's position in the merged cursor together with its date, so
			// rows can be reordered by date across sources.
			pair = new IndexPair(c.getPosition(), c.getLong(colIndex)
					* (source == DiskConversation.CONV_TYPE && MessagingUtils.extractIsMMS(c) ? 1000 : 1));
			return pair;
		}

	};



	private List<PhoneContact> mParticipants;
	private ArrayList<AbstractConversation> mConversations;

	private Counter mCounts;

	private boolean isBeingDeleted = false;
	private boolean isMarkingAsRead = false;
	public ConversationContainer() {
		mParticipants = new ArrayList<PhoneContact>();
		mConversations = new ArrayList<AbstractConversation>();
		mCounts = new Counter();
	}

	public ConversationContainer(List<PhoneContact> participants) {
		if (participants == null) {
			throw new IllegalArgumentException("Cannot create a container will null participants");
		}

		// Copies the list, so later changes to the caller's list do not change this container's
		// hash or equality.
		mParticipants = new ArrayList<PhoneContact>(participants);
		mConversations = new ArrayList<AbstractConversation>();
		mCounts = new Counter();
	}
	ConversationContainer(AbstractConversation cached) {
		this();
		addConversation(cached);
	}

	public int compareTo(ConversationContainer another) {
		// An empty container reports -1, so it sorts after any container whose displaying date is
		// not negative.
		final long val = another.getDisplayingDate();

		if (getDisplayingDate() > val) {
			return -1;
		}

		if (getDisplayingDate() < val) {
			return 1;
		}

		return 0;
	}

	@Override
	public int hashCode() {
		// The hash follows the participant list returned by getParticipants, so editing that list
		// changes the hash of a container already stored in a hashed collection.
		return mParticipants.hashCode();
	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		final ConversationContainer container = Utils.as(ConversationContainer.class, o);

		if (container != null) {
			return Utils.compare(mParticipants, container.getParticipants());
		}
		return false;
	}

	@Override
	public String toString() {
		return "[" + mParticipants + "] W(" + mCounts.getCount(WebConversation.CONV_TYPE) + ") D(" + mCounts.getCount(DiskConversation.CONV_TYPE) + ") S(" + mCounts.getCount(ScheduledConversation.CONV_TYPE) + ")";
	}
	public boolean removeConversationByThreadID(long threadId) {
		final DiskConversation conv = getByThreadID(threadId);
		return conv != null ? removeConversation(conv) : false;
	}
	public boolean removeConversationBySessionID(long sessionId) {
		final ScheduledConversation conv = getBySessionID(sessionId);
		return conv != null ? removeConversation(conv) : false;
	}
	public boolean removeConversationByWebID(long webThreadId) {
		final WebConversation conv = getByWebThreadID(webThreadId);
		return conv != null ? removeConversation(conv) : false;
	}
	/**
	 * The type counter is only decremented when the list really held an equal conversation,
	 * matched by type and ID. Removal keeps the remaining order, so no re-sort is needed.
	 */
	public boolean removeConversation(final AbstractConversation conversation) {

		if (mConversations.remove(conversation)) {
			mCounts.decreaseCount(conversation.getConversationType());
			return true;
		}
		return false;
	}

	public List<PhoneContact> getParticipants() {
		return mParticipants;
	}

	public boolean addConversation(AbstractConversation conversation) {
		// ArrayList.add always returns true, so an equal conversation added twice is stored and
		// counted twice. Sorting afterwards keeps index 0 as the displaying conversation.
		if (mConversations.add(conversation)) {
			mCounts.increaseCount(conversation.getConversationType());
			onConversationUpdated();
			return true;
		}
		return false;
	}

	public AbstractConversation getDisplayingConversation() {
		return mConversations.isEmpty() ? null : mConversations.get(0);
	}

	public int getMessageCount() {
		int total = 0;
		for (int k = 0, size = mConversations.size(); k < size; ++k) {
			AbstractConversation conversation = mConversations.get(k);
			total += conversation.getMessageCount();

		}
		// Messages to several participants are counted once per participant, so the total is
		// divided and rounded up, e.g. 7 messages for 3 participants gives ceil(7 / 3.0) = 3.
		if (getParticipantCount() > 1) {
			total = (int) Math.ceil(total / ((double) getParticipantCount()));
		}
		return total;
	}

	public boolean containsDiskConversations() {
		return mCounts.getCount(DiskConversation.CONV_TYPE).intValue() > 0;
	}

	public boolean containsScheduledConversations() {

		return mCounts.getCount(ScheduledConversation.CONV_TYPE).intValue() > 0;
	}

	public boolean containsWebConversations() {

		return mCounts.getCount(WebConversation.CONV_TYPE).intValue() > 0;
	}

	/**
	 * Returns null rather than an empty list when there is no match, and callers must check for
	 * null. Unlike the other getters, this one scans the list instead of first consulting the
	 * counter.
	 */
	public ArrayList<DiskConversation> getDiskConversations() {
		ArrayList<DiskConversation> conv = null;
		final int total = mConversations.size();

		if (total == 0) {
			return null;
		}

		for (int k = 0; k < total; ++k) {
			AbstractConversation c = mConversations.get(k);
			final DiskConversation disk = Utils.as(DiskConversation.class, c);
			if (disk != null) {
				if (conv == null) {
					conv = new ArrayList<DiskConversation>(1);
				}
				conv.add(disk);
			}
		}
		return conv;
	}

	public ArrayList<ScheduledConversation> getScheduledConversations() {
		ArrayList<ScheduledConversation> conv = null;
		// Returns early on the per-type counter, so the counter must stay in step with
		// mConversations or matches are missed.
		final int schCount = mCounts.getCount(ScheduledConversation.CONV_TYPE).intValue();

		if (schCount == 0) {
			return null;
		}

		final int totalSize = mConversations.size();
		for (int k = 0; k < totalSize; ++k) {
			AbstractConversation c = mConversations.get(k);
			final ScheduledConversation msg = Utils.as(ScheduledConversation.class, c);
			if (msg != null) {
				if (conv == null) {
					conv = new ArrayList<ScheduledConversation>();
				}
				conv.add(msg);
			}
		}

		return conv;
	}

	public ArrayList<WebConversation> getWebConversations() {
		ArrayList<WebConversation> conv = null;
		final int count = mCounts.getCount(WebConversation.CONV_TYPE);

		if (count == 0) {
			return null;
		}

		final int totalSize = mConversations.size();
		for (int k = 0; k < totalSize; ++k) {
			AbstractConversation c = mConversations.get(k);
			final WebConversation msg = Utils.as(WebConversation.class, c);
			if (msg != null) {
				if (conv == null) {
					conv = new ArrayList<WebConversation>();
				}
				conv.add(msg);
			}
		}
		return conv;
	}

	public boolean contains(AbstractConversation conv) {
		return mConversations.contains(conv);
	}

	public DiskConversation getByThreadID(long id) {
		final List<DiskConversation> convs = getDiskConversations();
		if (convs != null) {
			final int count = convs.size();
			for (int k = 0; k < count; ++k) {
				final DiskConversation conv = convs.get(k);
				if (conv.getThreadID() == id) {
					return conv;
				}
			}
			return null;
		}
		return null;
	}

	public ScheduledConversation getBySessionID(long id) {
		final List<ScheduledConversation> schConv = getScheduledConversations();
		if (schConv == null) {
			return null;
		}
		final int count = schConv.size();
		if (count == 0) {
			return null;
		}
		for (int k = 0; k < count; ++k) {
			final ScheduledConversation conv = schConv.get(k);
			if (conv.getSessionID() == id) {
				return conv;
			}
		}
		return null;
	}

	public WebConversation getByWebThreadID(long id) {
		final List<WebConversation> webConvs = getWebConversations();
		if (webConvs == null) {
			return null;
		}
		final int count = webConvs.size();
		if (count == 0) {
			return null;
		}

		for (int k = 0; k < count; ++k) {
			final WebConversation conv = webConvs.get(k);
			if (conv.getWebThreadID() == id) {
				return conv;
			}
		}

		return null;
	}

	public long getDisplayingDate() {
		final AbstractConversation mConv = getDisplayingConversation();
		return mConv == null ? -1 : mConv.getDate();
	}

	public CharSequence getDisplayName(Context context, boolean askForContactCache) {

		// With no participants the anonymous label is shown.
		if (getParticipantCount() <= 0) {
			return context.getString(R.string.anonymous);
		}

		StringBuilder sb = new StringBuilder();

		final int participantCount = getParticipantCount();

		//A single participant that is the app's own number is shown with the app name
		if (participantCount == 1 && isTALVAREN()) {
			return context.getString(R.string.app_name);
		}

		for (int k = 0; k < participantCount; ++k) {
			PhoneContact rec = mParticipants.get(k);
			// Reloads each participant's contact before reading the name, so the shown name
			// reflects the current contacts data.
			rec.setContact(ContactsManager.getInstance(context).getContact(rec.getPhoneNumber()));

			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(rec.getDisplayName());
		}

		return sb.toString();
	}

	public boolean hasDraft() {
		final ArrayList<DiskConversation> convs = getDiskConversations();

		if (convs != null) {
			for (int k = 0, count = convs.size(); k < count; ++k) {
				final DiskConversation conv = convs.get(k);
				if (conv.hasDraft()) {
					return true;
				}
			}
			return false;
		}

		return false;
	}

	public int getUnreadCount() {
		int count = 0;
		final ArrayList<AbstractConversation> convs = mConversations;

		if (convs == null) {
			return 0;
		}

		for (int k = 0, size = convs.size(); k < size; ++k) {
			final AbstractConversation conv = convs.get(k);
			count += conv.getUnreadMessageCount();
		}
		return count;
	}

	public String getSnippet() {
		final AbstractConversation conv = getDisplayingConversation();
		return conv == null ? null : conv.getSnippet();
	}

	public int getParticipantCount() {
		return mParticipants.size();
	}

	public PhoneContact getParticipant(int position) {
		return mParticipants.get(position);
	}

	public boolean isFreeEnabled() {
		return RegisteredNumbersCache.getInstance().isRegisteredContacts(mParticipants);
	}

	public void markAsRead() {
		if (isEmpty()) {
			Logger.w(TAG, "Tried to mark as read an empty container");
			return;
		}
		// The flag is set in onPreExecute, which runs inside execute() on the calling thread, so a
		// second call made right after this one returns here.
		if (isMarkingAsRead) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				isMarkingAsRead = true;
			}

			@Override
			protected Void doInBackground(Void... params) {
				final ArrayList<AbstractConversation> convs = mConversations;
				boolean needToSync = false;
				for (int k = 0, count = convs.size(); k < count; ++k) {
					AbstractConversation conv = convs.get(k);
					final boolean newUnread = conv.markAsRead(App.getApplication());
					// Once any conversation reports a change, needToSync stays true for the rest
					// of the loop.
					if (newUnread || needToSync) {
						needToSync = true;
					}
				}

				// The unread cache is refreshed even when offline. Only the sync waits for a
				// connection.
				if (needToSync) {
					UnreadCountCache.getInstance().refresh();
					if (Utils.isOnline(App.getContext())) {
						SyncoService.startSync(App.getContext(), 1, false, "Marked conversation as read");
						Logger.v(TAG, "We marked stuff as read - Starting sync ");
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				isMarkingAsRead = false;
				Logger.v(TAG, "onPost Execute");
			};
		}.execute();
	}

	public void deleteConversation(final boolean cancelScheduled) {
		// The flag is set in onPreExecute, so a repeated call made before the task finishes is
		// ignored rather than queued.
		if (isBeingDeleted) {
			/*Do not delete the conversation yet*/
			return;
		}

		new AsyncTask<Boolean, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				isBeingDeleted = true;
			}

			@Override
			protected Boolean doInBackground(Boolean... params) {
				boolean needToSync = false;
				final boolean scheduledAsWell = params[0].booleanValue();
				int unreadDelta = 0;
				// Disk conversations are removed first, then web ones, then scheduled ones when
				// requested. Each per-type list is a separate ArrayList, so removing entries from
				// mConversations during the loop does not disturb the iteration.
				synchronized (mConversations) {
					/*First lets delete the disk conversations*/
					final Context contxt = App.getContext();
					ArrayList<DiskConversation> convs;
					int i;
					convs = getDiskConversations();
					if (convs != null) {
						for (int k = 0, size = convs.size(); k < size; ++k) {
							i = size - 1 - k;
							final DiskConversation conv = convs.get(i);
							// A conversation leaves the container only when its own removal
							// reports success, so failed ones stay listed and counted.
							if (conv.removeConversation(contxt)) {
								ConversationContainer.this.removeConversation(conv);
								if (!needToSync) {
									needToSync = true;
								}
							}

						}
					}

					/**
					 * Web conversations
					 */
					final ArrayList<WebConversation> webConv = getWebConversations();
					if (webConv != null) {
						for (int k = 0, size = webConv.size(); k < size; ++k) {
							i = size - 1 - k;
							final WebConversation conv = webConv.get(i);
							if (conv.removeConversation(contxt)) {
								ConversationContainer.this.removeConversation(conv);
								if (!needToSync) {
									needToSync = true;
								}
							}

						}
					}
					/**
					 * Scheduled messages conversations
					 */
					if (scheduledAsWell) {
						ArrayList<ScheduledConversation> schConv = getScheduledConversations();
						if (schConv != null) {
							for (int k = 0, size = schConv.size(); k < size; ++k) {
								i = size - 1 - k;
								ScheduledConversation conv = schConv.get(i);
								if (conv.removeConversation(contxt)) {
									ConversationContainer.this.removeConversation(conv);
									if (!needToSync) {
										needToSync = true;
									}
								}

							}
						}
					}
				}


				HolaTrack.trackUiEvent(App.getContext(), "delete", "delete thread", Long.valueOf(unreadDelta));

				return Boolean.valueOf(needToSync);
			};

			@Override
			protected void onPostExecute(Boolean result) {
				isBeingDeleted = false;
				// A sync is started only when at least one conversation was removed.
				if (result != null && result.booleanValue()) {
					SyncoService.startSync(App.getContext(), 1, false, "Conversation removed");
				}

			};
		}.execute(new Boolean[] { Boolean.valueOf(cancelScheduled) });

	}

	public void refreshParticipants(Context context) {
		final List<PhoneContact> list = getParticipants();
		if (list != null) {
			for (int k = 0, count = list.size(); k < count; ++k) {
				final PhoneContact p = list.get(k);
				final Contact c = ContactsManager.getInstance(context).getContact(p.getPhoneNumber());
				p.setContact(c);
			}

		}
	}

	public int size() {
		return mConversations.size();
	}

	public boolean isEmpty() {
		return mConversations.size() <= 0;
	}

	public boolean containsThreadID(long openedThreadID) {
		return getByThreadID(openedThreadID) != null;
	}

	public boolean containsSessionID(long mSessionID) {
		return getBySessionID(mSessionID) != null;
	}

	public boolean containsWebThreadID(long threadID) {

		return getByWebThreadID(threadID) != null;
	}

	/**
	 * Throws NullPointerException when there are no disk conversations, and
	 * IndexOutOfBoundsException when i is out of range.
	 */
	public DiskConversation getDiskConversation(int i) throws NullPointerException {
		final List<DiskConversation> diskConvs = getDiskConversations();
		if (diskConvs == null) {
			throw new NullPointerException("The container contains no disk conversation");
		} else {
			return diskConvs.get(i);
		}
	}

	public ScheduledConversation getScheduledConversation(int i) throws NullPointerException {
		final List<ScheduledConversation> scheduledConvs = getScheduledConversations();
		if (scheduledConvs == null) {
			throw new NullPointerException("The container contains no scheduled conversations");
		} else {
			return scheduledConvs.get(i);
		}
	}

	public void startActivity(Context context) {

		Intent conversationIntent = null;

		final ArrayList<DiskConversation> diskConv = getDiskConversations();

		if (diskConv != null) {
			// Opens the first disk conversation in displaying order by its thread ID. Without one,
			// the conversation is opened by the participants' phone numbers.
			conversationIntent = ConversationActivity.getOpenIntent(context, diskConv.get(0).getThreadID());
		} else {
			conversationIntent = ConversationActivity.getOpenIntent(context, PhoneContact.getPhoneNumbers(getParticipants()));
		}

		context.startActivity(conversationIntent);
	}

	public final boolean isTALVAREN() {
		return mParticipants.size() == 1 && mParticipants.get(0).isTALVAREN();
	}

	public final void onConversationUpdated() {
		// With zero or one entry the order cannot change, so the sort is skipped.
		if (mConversations.size() > 1) {
			Collections.sort(mConversations, DisplayingConversationComparator.getInstance());
		}
	}

	public ArrayList<AbstractConversation> getAllConversations() {
		// Returns the live list, so changes made through it bypass the type counters and the
		// re-sort.
		return mConversations;
	}

	public int getConversationCount() {
		return mConversations == null ? 0 : mConversations.size();
	}

	public String dump() {
		final StringBuilder str = new StringBuilder();
		str.append("To: ").append(mParticipants).append("\n");
		for (AbstractConversation conv: mConversations) {
			if (str.length() != 0) {
				str.append("\n");
			}
			str.append(conv.toString());
		}

		return str.toString();
	}


	/**
	 * Only web and disk conversations are queried, so scheduled conversations never appear here.
	 * Returns null when the container is empty or no query produced a cursor.
	 */
	public Cursor queryContents(Context context) {
		if (isEmpty()) {
			return null;
		}

		final ArrayList<Cursor> cursorsLists = new ArrayList<Cursor>();
		ArrayList<WebConversation>  webConversations = getWebConversations();
		if (webConversations != null) {
			queryConversations(context, cursorsLists, webConversations);
		}

		ArrayList<DiskConversation>  diskConversations = getDiskConversations();
		if (diskConversations != null) {
			queryConversations(context, cursorsLists, diskConversations);
		}

		if (cursorsLists.size() == 0) {
			return null;
		}

		Cursor[] cursorsArray = cursorsLists.toArray(new Cursor[cursorsLists.size()]);

		final MergeCursor mergeCursor = new MergeCursor(cursorsArray);

		// The merged cursor is reindexed with mLogic, so rows from the different sources come out
		// ordered by their dates.
		return new IndexedMergedCursor(mergeCursor, mLogic);

	}

	/**
	 * A conversation whose query throws or returns null is logged and skipped, so the result may
	 * cover only some of the conversations.
	 */
	private void queryConversations(Context context, ArrayList<Cursor> cursors, ArrayList<? extends AbstractConversation> conversations) {
		int size = conversations.size();
		for (int i = 0; i < size; ++i) {
			AbstractConversation conversation = conversations.get(i);
			Cursor cursor = null;

			try {
				cursor = conversation.queryContentsCursor(context);
			} catch (Exception e) {
				Logger.log(e);
			}
			if (cursor != null) {
				cursors.add(cursor);
			}
		}
	}

}
