package com.talvaren.client.ui.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvaren.client.BugsenseTracking;
import com.talvaren.client.HolaConfig;
import com.talvaren.client.R;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.entity.MMSThumbnailEntry;
import com.talvaren.client.graphics.SpinnerInterpolator;
import com.talvaren.client.search.SearchFinder;
import com.talvaren.client.transaction.TransactionService;
import com.talvaren.client.ui.adapter.entity.DiskMessageItem;
import com.talvaren.client.ui.adapter.entity.MessageDescription;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.DownloadManager;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessageCache;
import com.talvaren.client.util.MessageColumnMap;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.SmileyParser;
import com.talvaren.client.widget.MessageThumbnail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The {@link android.widget.CursorAdapter} used to display all the messages with a certain number
 * inside a HOLA conversation. This adapter can handle both MMS, SMS messages of HOLA (originating from this device
 * or from the web interface. It also handles HOLA messages that can be combined (like messages belonging
 * to a group conversation.
 */
public class ConversationListAdapter extends CursorAdapter {
	private static final String TAG = ConversationListAdapter.class.getSimpleName();
	private static final boolean DEBUG = false;

	private static final int ANIM_TIMES = 1;
    /**
     * Frame count given to SpinnerInterpolator for the download spinner; with the 1000 ms
     * duration, 24 frames come to about 42 ms each.
     */
    private static final int DOWNLOAD_ANIM_FRAMES = 24;
    private static final long DOWNLOAD_ANIMATION_DURATION = 1000; // 1sec

	/**
	 * Built once when the class loads and shared by every instance.
	 */
	public static final String[] PROJECTION = MessageColumnMap.buildConversationProjection();

    private final LayoutInflater mInflater;
    private final View.OnTouchListener mTouchListener;
    private final MessageCache mCache = new MessageCache();

    /* MMS related */
	private final Animation downloadAnim;

	/* Search */
	private String mSelectedQuery = null;
	/**
	 * -1 means no message is selected for that source. Device and web IDs are kept apart because
	 * isSearchedMessage compares each source against its own field.
	 */
	private long mSelectedDeviceMessageID = -1;
	private long mSelectedWebMessageID = -1;
	private final SmileyParser smileyP = SmileyParser.getInstance();

	/**
	 * Keyed by the cursor position of a visible message. The value lists the positions combined
	 * into it. It is filled by findGroupedMessages in notifyDataSetChanged, and only for grouped
	 * conversations.
	 */
	private SparseArrayCompat<ArrayList<Integer>> groupedMessages;

	/*
	 * Holds the row numbers of the hidden messages(messages that are combined into another message)
	 */
	private HashSet<Integer> hiddenRows;

    /**
     * recipientCount is never negative. groupedConversation is true only when there is more than
     * one recipient.
     */
    private boolean groupedConversation = false;
    private int recipientCount = 0;

	/* Viewholder for row display */
	static class ViewHolder {
		TextView body;
		FrameLayout downloadTarget;
		LinearLayout mmsParts;
		LinearLayout row_wrapper;
		ViewGroup content;
		TextView subject;
		ImageButton downloadBtn;
		TextView status;
	}

    public ConversationListAdapter(Context context, View.OnTouchListener touchListener) {
        // Starts with no cursor and without auto-requery; data arrives later through the
        // CursorAdapter cursor methods.
        super(context, null, false);
        mInflater = LayoutInflater.from(context);
        mTouchListener = touchListener;

        hiddenRows = new HashSet<Integer>();
		groupedMessages = new SparseArrayCompat<ArrayList<Integer>>();

		// MMS downloading
		downloadAnim = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.downloading_anim);
		// A single Animation instance is shared by every download button, so all spinners use the
		// same duration and stepping.
		downloadAnim.setDuration(DOWNLOAD_ANIMATION_DURATION);
		downloadAnim.setInterpolator( new SpinnerInterpolator(DOWNLOAD_ANIM_FRAMES) );
    }

    public MessageCache getCache() {
        return mCache;
    }

    public MessageDescription getCachedMessage(String key) {
        return mCache.get(key);
    }

    /**
     * @return The number of items in the adapter excluding hidden items (grouped messages)
     */
    public int getVisibleCount() {
        // Hidden rows still occupy cursor positions and get empty row views. The list therefore
        // holds super.getCount() rows, while this method returns how many the user actually sees.
        return super.getCount() - getHiddenItemCount();
    }

	/**
	 * @return The number of hidden items (grouped messages)
	 */
	public int getHiddenItemCount() {
		return hiddenRows.size();
	}

	@Override
	public boolean isEmpty() {
		// getCount here is the raw cursor count. With 3 rows that are all hidden, this yields 0
		// and the adapter reports empty.
		return getCount() - getHiddenItemCount() <= 0;
	}

    /**
     * Moves the shared cursor as a side effect. Returns null when there is no cursor or the
     * position is out of range.
     */
    public MessageDescription getMessage(Context context, int position) {
        Cursor cur = getCursor();
        return cur != null && cur.moveToPosition(position)
                ? getCachedMessageItem(context, cur)
                : null;
    }

	/**
	 * Returns the state of a message (whether or not this is set to be hidden)
	 * @param position The position you want to check
	 * @return True if this one is hidden
	 */
	private boolean isAHiddenMessage(int position) {
		return hiddenRows.contains(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        int boxType = getItemType(cursor);
        // Hidden rows get an empty layout with no ViewHolder tag, which is why bindView skips
        // them.
        if (boxType == VIEWTYPE_HIDDEN) {
            view = mInflater.inflate(R.layout.row_empty_view, parent, false);
        }
        else {
            // The layout follows the view type, and views are only recycled within the same type.
            // The MMS-only holder fields are therefore set exactly on the rows where bindMMS reads
            // them.
            boolean isMMs = boxType == VIEWTYPE_MULTIMEDIA_MESSAGE;
            view = mInflater.inflate(isMMs ?
                            R.layout.row_multimedia_message
                            :
                            R.layout.row_message,
                    parent, /* attach to root */ false);

            ViewHolder view_holder = new ViewHolder();
            view_holder.body = (TextView) view.findViewById(android.R.id.text1);
            view_holder.status = (TextView) view.findViewById(R.id.message_status);
            view_holder.row_wrapper = (LinearLayout) view.findViewById(R.id.message_wrapper);
            if (isMMs) {
                view_holder.content = (LinearLayout) view.findViewById(R.id.mms_message_content );
                view_holder.downloadBtn = (ImageButton) view.findViewById(R.id.mms_download_button);
                view_holder.downloadTarget = (FrameLayout) view.findViewById(R.id.background_target);
                view_holder.mmsParts = (LinearLayout) view.findViewById(R.id.mms_message_parts);
                view_holder.subject = (TextView) view.findViewById(R.id.message_subject);
            }
            else {
                view_holder.content = (RelativeLayout) view.findViewById(R.id.sms_message_content );
            }
            view.setTag(view_holder);
        }

        return view;
	}

    /**
     * Returns and caches (if not cached) an object describing the message. This is used to
     * avoid querying for specific attributes of a messages when populating the views.
     *
     * @param context Used for {@link MessageDescription} initialization
     * @param cursor Data to back the {@link MessageDescription}
     * @return The created or updated {@link MessageDescription}
     */
    private MessageDescription getCachedMessageItem(Context context, Cursor cursor) {
        int type = MessagingUtils.extractMessageSource(cursor);
        String key = generateMessageCacheKey(cursor);
        MessageDescription message = getCachedMessage(key);

        // On a miss, the description is built from the cursor and stored. On a hit, it is
        // refreshed from the current row instead of being rebuilt.
        if (message == null) {
            message = mCache.create(context, key, cursor, type);
            mCache.put(key, message);
        }
        else {
            message = mCache.update(key, cursor);
        }
        return message;
    }

    private String generateMessageCacheKey(Cursor cursor) {
        // The MMS flag enters the key only for device messages. A device SMS and a device MMS with
        // the same _id therefore get different keys.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int type = MessagingUtils.extractMessageSource( cursor );
        return MessagingUtils.generateMessageCacheKey(
                type == DiskConversation.CONV_TYPE &&  MessagingUtils.extractIsMMS(cursor), type, id);
    }

    @Override
	public void bindView(View view, Context context, Cursor cursor) {
		// status stays 0, meaning no icon, for incoming rows and for outgoing rows at merged or
		// hidden positions.
		int status = 0;
		ViewHolder vh = (ViewHolder) view.getTag();
		// Hidden rows carry no ViewHolder, so vh is only used inside this branch.
		if( getItemType(cursor) != VIEWTYPE_HIDDEN )
		{
			CharSequence content = null;

            MessageDescription message = getCachedMessageItem( context, cursor );

            int rsrc;
			int leftDrawable = 0;
			if (message.isIncoming()) {
				rsrc = R.drawable.bubble_incoming;
				vh.row_wrapper.setGravity(Gravity.LEFT);
			} else {
				rsrc = R.drawable.bubble_outgoing;
				vh.row_wrapper.setGravity(Gravity.RIGHT);
				vh.status.setVisibility( View.VISIBLE );
				// Positions that are hidden or that head a merged group show no status icon.
				if( !hasMergedMessages(cursor.getPosition()) ) {
					status = MessagingUtils.getStatusIcon( message.getType(), message.getStatus() );
				}
			}
			vh.content.setBackgroundResource(rsrc);
			vh.status.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, status, 0);

			//-------------------------- populate message view

			// CharSequence is OK to be null
            if( isSearchedMessage(message) ) {
				int indeces[] = SearchFinder.indexOfText(message.getBody(), mSelectedQuery);
				if( indeces != SearchFinder.NO_INDECES ) {
					SpannableString spannablecontent = new SpannableString(message.getBody());
					spannablecontent.setSpan(new StyleSpan(Typeface.BOLD),
							indeces[0], indeces[1],
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					content = spannablecontent;
				}
			}
            if( content == null ) {
                vh.body.setText(smileyP.addSmileySpans( message.getBody()));
            }
            else {
                vh.body.setText( content );
            }

			// The timestamp shares the status view with the status icon drawn on its right.
			vh.status.setText(
					MessagingUtils.formatTimeStampString(
							context, message.getDate(), true));

			// MMS?
			if( message.containsMultimedia() )
            {
			    // bindMMS needs a DiskMessageItem, so any message that reports multimedia must be
			    // of that class.
			    bindMMS(context, vh, (DiskMessageItem) message);
            }

			// The touch listener goes on the bubble, not the whole row.
			vh.content.setOnTouchListener(mTouchListener);
		}
	}

	/**
	 * Checks whether or not the message was found through a search
	 * @param message The message to be checked
	 * @return True if this one found through a search
	 */
    private boolean isSearchedMessage(MessageDescription message) {
        boolean result;
        int msgSource  = message.getSource();
        if( msgSource == DiskConversation.CONV_TYPE )
        {
            // A match needs both the source's selected ID and a non-empty query. Messages from any
            // other source never match.
            result = message.getMessageID() == mSelectedDeviceMessageID && !TextUtils.isEmpty(mSelectedQuery);
        }
        else if (msgSource == WebConversation.CONV_TYPE )
        {
            result = message.getMessageID() == mSelectedWebMessageID && !TextUtils.isEmpty(mSelectedQuery);
        }
        else {
            result = false;
        }
        return result;
    }

    /*
     * Returns the source from the viewholder type
	 */
    private int getSourceDrawable(int viewholderType) {
		return viewholderType == DiskConversation.CONV_TYPE ? R.drawable.source_disk : R.drawable.source_web;
	}

    /*
     * Checks if this position is containing a hidden message or a message that was merged with this one
     */
    public boolean hasMergedMessages(int position) {
    	// True for a hidden position as well as for a position that heads a group in
    	// groupedMessages.
    	return 	isAHiddenMessage(position) || groupedMessages.indexOfKey(position) >= 0;
    }

	/**
	 * Populates the attachment of an MMS.
	 * @param context Indeed, the context to be used
	 * @param vh The viewholder of the MMS
	 * @param message The message parts
	 */
	private void bindMMS(Context context, ViewHolder vh, DiskMessageItem message) {
		// Parts are rebuilt on every bind because a recycled view still holds the previous
		// message's thumbnails.
		vh.mmsParts.removeAllViews();
		if( message.isDownloaded() ) {
			vh.downloadTarget.setVisibility(View.GONE);
			vh.body.setVisibility( View.VISIBLE );
			// try to paint subject
			CharSequence formattedSubject = message.getFormattedSubject(context.getResources());
			if( !TextUtils.isEmpty( formattedSubject ) ) {
				vh.subject.setText(formattedSubject);
				vh.subject.setVisibility(View.VISIBLE);
			}
			else {
				vh.subject.setVisibility(View.GONE);
			}
			// try to paint attachment
			int mmsPartCount = message.getThumbnailCount();
			if( mmsPartCount > 0 ) {
				vh.mmsParts.setVisibility(View.VISIBLE);
				for (int i = 0; i < mmsPartCount; i++) {
					// entry is final, so each click listener opens its own part rather than the
					// last one in the loop.
					final MMSThumbnailEntry entry = message.getMMSThumbnail(i);
					MessageThumbnail layout = new MessageThumbnail(mContext, entry.getThumbnail(),
							entry.getMimeTypeDrawableID());
					layout.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							entry.startIntent(mContext);
						}
					});
					vh.mmsParts.addView(layout);
				}
			}
			else {
				vh.mmsParts.setVisibility(View.GONE);
			}
		}
		else {
			// ----------------------------- No message part to present
		    bindUndownloadedMessage(vh, message, DownloadManager.getInstance().getState(message.getMessageUri()));
		}
	}

	/**
	 * Binds view for uncompleted mms messages.
	 * @param vh The view holder with the UI content elements
	 * @param message The message contained in this conversation item
	 * @param status The download state of the message
	 */
	private void bindUndownloadedMessage(ViewHolder vh, DiskMessageItem message,
								 int status) {
        // Download state is read by message URI on every bind, so a recycled row reflects the
        // current state.
        vh.downloadTarget.setVisibility(View.VISIBLE);
        vh.subject.setVisibility(View.GONE);

        String messageDetails = message.getPendingMMSDetails(mContext);
        vh.body.setText(messageDetails);

        // A recycled button may still be spinning for another message, so any animation is cleared
        // first.
        vh.downloadBtn.clearAnimation();
        boolean btnClickable = true;
        // State 129 spins and blocks clicks. States 130 and 135 show the expired icon and block
        // clicks. Any other state shows the download icon and stays clickable, subject to the
        // checks below.
        switch (status) {
            case 129:
                btnClickable = false;
                vh.downloadBtn.setImageResource(R.drawable.ic_looader);
                vh.downloadBtn.startAnimation(downloadAnim);
                break;
            case 130:
            case 135:
                btnClickable = false;
                vh.downloadBtn.clearAnimation();
                vh.downloadBtn.setImageResource(R.drawable.ic_expire);
                break;
            default:
                vh.downloadBtn.setImageResource(R.drawable.ic_downloading);
                break;
        }
        boolean hasExpired = message.hasExpired();
        // Expiry only swaps the icon; on its own it does not block clicks.
        if( hasExpired ) {
            vh.downloadBtn.setImageResource(R.drawable.ic_expire);
        }
        btnClickable = btnClickable &&                      // to be clickable all above criteria have to hold
                ( !DeviceUtils.hasKitKat() ||               // and either running below KitKat
                         MessagingUtils.isDefaultSmsAppNotifier(mContext) ) &&  // or hola app is the default SMS program
                HolaConfig.mMmsEnabled;
        // setOnClickListener makes the target clickable. Otherwise, clicking is switched off
        // explicitly.
        if( btnClickable ) {
            vh.downloadTarget.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URI is marked with state 136 and this app's TransactionService does the
                    // work.
                    DownloadManager.getInstance().markState(message.getMessageUri(), 136);
                    Intent svc = new Intent(mContext, TransactionService.class);
                    svc.putExtra("uri", message.getMessageUri().toString());
                    svc.putExtra("type", 1);
                    try {
                        ComponentName cn = mContext.startService(svc);
                        // startService returns null when no matching service is found, so the
                        // spinner starts only once a service has accepted the request. A
                        // SecurityException from starting it is logged, and the button is left
                        // unchanged.
                        if( cn != null ) {
                            vh.downloadBtn.setImageResource(R.drawable.ic_looader);
                            vh.downloadBtn.startAnimation(downloadAnim);
                        }
                    }
                    catch( SecurityException se) {
                        BugsenseTracking.log( se );
                    }
                }
            });
        }
        else {
            vh.downloadTarget.setClickable(btnClickable);
        }
	}

	// Message types to put in a (grouped) conversation cursor
	private static final int VIEWTYPE_HIDDEN=0;
	private static final int VIEWTYPE_TEXT_MESSAGE=1;
	private static final int VIEWTYPE_MULTIMEDIA_MESSAGE=2;

	@Override
	public int getViewTypeCount() {
		// View types must run from 0 to getViewTypeCount()-1. With the highest type at 2, the
		// count is 3, and adding a type above MULTIMEDIA means changing this.
		return 1 + VIEWTYPE_MULTIMEDIA_MESSAGE;
	}

	/**
	 * Returns the type of the elements stored inside the {@link android.database.Cursor}
	 * @param cursor The cursor to check
	 * @return The element type
	 */
	private int getItemType(Cursor cursor)
	{
		// Hidden takes precedence, so a hidden MMS still gets the empty row.
		return isAHiddenMessage( cursor.getPosition() ) ? VIEWTYPE_HIDDEN :
				MessagingUtils.extractContainsMultimedia( cursor )
					? VIEWTYPE_MULTIMEDIA_MESSAGE : VIEWTYPE_TEXT_MESSAGE;
	}

	@Override
	public int getItemViewType( int position ) {
		// getItem moves the adapter cursor to position before its type is read.
		return getItemType((Cursor) getItem(position));
	}
	//----------------------------------------------------------------------------------------------
	// Utilities for actions on list items
	//----------------------------------------------------------------------------------------------

	/**
	 * Finds the position of the device message with the given id inside the adapter's cursor.
	 *
	 * NOTE : This and {@link #getPositionOfWebSMSID(long)} are slow methods, do not call them inside loops or
	 * inside {@link #bindView(android.view.View, android.content.Context, android.database.Cursor)}
	 * @param selectedmessageID The DB id of the DeviceMessage item
	 * @return The position of the message, or the cursor's previous position if not found
	 */
	public int getPositionOfDeviceSMSID(long selectedmessageID )
    {
        int smsPos = -1;
		Cursor adapterCursor = getCursor();
		if(  adapterCursor != null) {
			smsPos = adapterCursor.getPosition();
			//
			// find pos for device message id 
			int colID = -1;
			// The scan starts at the first row and leaves the cursor wherever it stopped.
			adapterCursor.moveToFirst();
			while( !adapterCursor.isAfterLast() ) {
				// A row counts as a device row when the column set at that row has no conv_type.
				// This lets a merged cursor mix column sets. The _id index is looked up once, at
				// the first device row.
				if( adapterCursor.getColumnIndex("conv_type") == -1 ) {
					if( colID == -1 ) {         // col id
						colID = adapterCursor.getColumnIndex("_id");
					}
					long id = adapterCursor.getLong(colID);
					if( id == selectedmessageID ) {
						Logger.d(TAG, "found device sms id @ pos=" + adapterCursor.getPosition());
						smsPos = adapterCursor.getPosition();
						break;
					}
				}
				adapterCursor.moveToNext();
			}
		}
		return smsPos;
	}

	/**
	 * Finds the position of the web message with the given id inside the adapter's cursor.
	 *
	 * NOTE : This and {@link #getPositionOfDeviceSMSID(long)} are slow methods, do not call them inside loops or
	 * inside {@link #bindView(android.view.View, android.content.Context, android.database.Cursor)}
	 * @param selectedWebMessageID The DB id of the WebMessage item (service sms_id)
	 * @return The position of the message, or the cursor's previous position if not found
	 */
	public int getPositionOfWebSMSID(long selectedWebMessageID )
    {
        int smsPos = -1;
		Cursor adapterCursor = getCursor();
		if(  adapterCursor != null) {
			smsPos = adapterCursor.getPosition();
			//
			// find pos for web message id
			int colSearchID = -1;
			adapterCursor.moveToFirst();
			while( !adapterCursor.isAfterLast() ) {
				// Web rows are those whose column set includes conv_type. They are matched on
				// sms_id, whose index is looked up at the first web row.
				if( adapterCursor.getColumnIndex("conv_type") != -1 ) {
					if( colSearchID == -1 ) {         // col id
						colSearchID  = adapterCursor.getColumnIndex("sms_id");
					}
					long id = adapterCursor.getLong(colSearchID);
					if( id == selectedWebMessageID ) {
						Logger.d(TAG, "found web sms id @ pos=" + adapterCursor.getPosition());
						smsPos = adapterCursor.getPosition();
						break;
					}
				}
				adapterCursor.moveToNext();
			}
		}
		return smsPos;
	}

	/**
	 * Marks the query keyword for highlight
	 * @param messageID The parent message id
	 * @param messageQuery The keyword
	 */
	public void markSearchQueryFromDeviceSMSID(long messageID, String messageQuery) {
		// The device selection replaces the shared query but leaves any earlier web selection in
		// place.
		mSelectedQuery = messageQuery;
		mSelectedDeviceMessageID = messageID;
	}

	/**
	 * Marks the query keyword for highlight
	 * @param messageID  The parent message id
	 * @param messageQuery The keyword
	 */
	public void markSearchQueryFromWebSMSID(long messageID, String messageQuery) {
		mSelectedQuery = messageQuery;
		mSelectedWebMessageID = messageID;
	}

	/**
	 * Our query contains a grouped conversation, let's check for the recipient count.
	 * @param size
	 */
	public void setRecipientCount( int size ) {
        // Negative sizes count as 0. Regrouping and a refresh happen only when the count changes,
        // and two or more recipients make the conversation grouped.
        if( size < 0 ) size = 0;
        if( recipientCount != size ) {
            recipientCount = size;
            groupedConversation = recipientCount > 1;
            notifyDataSetChanged();
        }
	}

    @Override
    public void notifyDataSetChanged() {
        // indicate which messages are grouped and should not be rendered separately
        // and populate the groupedMessages collection
        if( groupedConversation )
            MessagingUtils.findGroupedMessages( getCursor(), hiddenRows, groupedMessages, recipientCount );
        else {
            hiddenRows.clear();
            groupedMessages.clear();
        }
        // Grouping runs before the refresh, so hiddenRows and groupedMessages already match the
        // cursor when views are bound. For a one-to-one conversation, both collections are
        // emptied.
        super.notifyDataSetChanged();
    }

    private boolean isCursorValid(Cursor cursor) {
		return cursor != null && !cursor.isClosed();
	}

    public List<Integer> getCombinedMessagePositions(int position)
    {
        // Returns a copy, so callers cannot alter the group. Returns null when the position heads
        // no group.
        List <Integer> actualList = groupedMessages.get(position);
        return actualList == null ?
                null :
                new ArrayList<Integer>(actualList);
    }

    /**
     * Just a simple way to clear the grouped-messages hangar
     */
    public void releaseResources() {
        // Drops the groups and every cached description; later binds rebuild descriptions from the
        // cursor.
        groupedMessages.clear();
        mCache.evictAll();
    }
}
