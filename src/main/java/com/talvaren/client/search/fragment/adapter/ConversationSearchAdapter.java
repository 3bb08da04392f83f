/*
 * Renders one conversation search result per row. The participant names are joined with commas and
 * the first match of the query is bolded. The whole line is bolded when there are unread messages,
 * and a grey message count follows it. Each row also shows a snippet with smileys and an optional
 * draft icon, a formatted date, an unread badge and an avatar. The avatar comes from the image
 * loader for a single saved contact and from a fixed drawable otherwise. markDisplay writes the
 * names before bindView applies the unread bolding and appends the count, and that order decides
 * which text each span covers.
 */
package com.talvaren.client.search.fragment.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.search.SearchFinder;
import com.talvaren.client.ui.adapter.InboxListView;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.SmileyParser;
import com.talvaren.client.widget.HOLAAvatar;
import com.talvaren.client.widget.UnreadBadgeView;

public class ConversationSearchAdapter extends BaseSearchAdapter<ConversationContainer> {
    private static class ViewHolder {
        TextView address;
        TextView snippet;
        HOLAAvatar mAvatar;
        TextView mDate;
        UnreadBadgeView mUnread;
    }
    
    private ImageLoader mImageLoader;
    /**
     * Resolved once in the constructor and passed to the message count spannable for each row.
     */
    private int lightGrey;

    public ConversationSearchAdapter(Context context) {
        super(context);
        
        lightGrey = context.getResources().getColor(R.color.light_grey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View newView(LayoutInflater inflater, Context context, ViewGroup parent) {
        ViewHolder vh = new ViewHolder();
        // Inflated with the parent for layout params but not attached, since the caller adds the
        // row itself.
        View convertView = inflater.inflate(R.layout.row_searchresult_conversation, parent, false);
        vh.address = (TextView) convertView.findViewById(R.id.result_address);
        vh.snippet = (TextView) convertView.findViewById(R.id.result_snippet);
        vh.mAvatar = (HOLAAvatar) convertView.findViewById(R.id.result_avatar);
        vh.mDate = (TextView) convertView.findViewById(R.id.result_date);
        vh.mUnread = (UnreadBadgeView) convertView.findViewById(R.id.result_unread);

        convertView.setTag(vh);
        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(View view, Context context, ConversationContainer item, CharSequence query) {
        ViewHolder vh = (ViewHolder) view.getTag();

        // Sets the names text with its match span; later steps in bindView read this text back.
        markDisplay(context, vh.address, item, query);
        int unreadCount = item.getUnreadCount();
        if (unreadCount > 0) {
            CharSequence messageString = vh.address.getText();
            // SpannableString copies the spans of its source, so the match span survives under the
            // added whole-line bold.
            SpannableString spannablecontent = new SpannableString(messageString);
            spannablecontent.setSpan(new StyleSpan(Typeface.BOLD), 0, messageString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            vh.address.setText(spannablecontent);
        }
        vh.mUnread.setUnreadCount(unreadCount);

        int msgCount = item.getMessageCount();
        // The count is appended after the bolding. The bold span is exclusive at its end, so the
        // appended count is not bolded.
        if (msgCount > 0)
            vh.address.append(InboxListView.getMessageCountSpannable(context, msgCount, lightGrey));
        
        String body = item.getSnippet();
        vh.snippet.setText(SmileyParser.getInstance().addSmileySpans(body));
        // Both branches set the compound drawable, so a recycled row never keeps a stale draft
        // icon.
        if (item.hasDraft()) {
            vh.snippet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_draft, 0, 0, 0);
        } else {
            vh.snippet.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        vh.mDate.setText(MessagingUtils.formatTimeStampString(context, item.getDisplayingDate(), true));
        
        vh.mAvatar.setRegistered(item.isFreeEnabled());
        
        // One contact with several participants shows the group icon. A single TALVAREN participant
        // shows the launcher icon, a single saved contact shows its photo, and any other case
        // shows the generic contact icon.
        int partSize = item.getParticipantCount();
        int resToLoad = R.drawable.ic_contact;
        // -1 means no contact photo, so a drawable is shown instead.
        long contactId = -1;
        if (partSize > 1) {
            resToLoad = R.drawable.ic_group;
        } else if (partSize == 1) {
            PhoneContact cont = item.getParticipant(0);
            if (cont.isTALVAREN())
                resToLoad = R.drawable.ic_launcher;
            else if (cont.isContact())
                contactId = cont.getContact().getContactID();
        }

        if (contactId != -1) {
            // Requires setImageLoader to have been called before binding.
            mImageLoader.loadImage(contactId, vh.mAvatar);
        } else {
            vh.mAvatar.setImageResource(resToLoad);
        }
    }
    
    /**
     * Joins the participants' display names with ", " and bolds only the first match. A name match
     * bolds the matched part of that name. A number match with no name match bolds that
     * participant's whole name. With no participants the text is empty.
     */
    private void markDisplay(Context context, TextView textView, ConversationContainer item, CharSequence query) {
        StringBuilder builder = new StringBuilder();
        
        int partSize = item.getParticipantCount();
        int[] styleIndeces = null;
        boolean found = false;
        for (int i = 0; i < partSize; i++) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            
            PhoneContact part = item.getParticipant(i);
            String dispName = part.getDisplayName();
            String phoneNumber = part.getPhoneNumber();
            
            // After the first match, later participants are only appended.
            if (!found) {
                int[] nameIndex = SearchFinder.indexOfName(dispName, query);
                if (nameIndex != SearchFinder.NO_INDECES) {
                    found = true;
                    // name indexes are relative to the participant's name, shift them to its place in the list
                    styleIndeces = new int[] {builder.length() + nameIndex[0], builder.length() + nameIndex[1]};
                }
                else if (SearchFinder.containsAddress(phoneNumber, query)) {
                    found = true;
                    // The number itself is not shown, so the participant's whole name is bolded
                    // instead. With "Ann" then "Bob", a match on Bob's number gives {5, 8}.
                    styleIndeces = new int[] {builder.length(), builder.length() + dispName.length()};
                }
            }
            
            builder.append(dispName);
        }
        
        if (found) {
            SpannableString spannablecontent = new SpannableString(builder.toString());
            spannablecontent.setSpan(getMarkStyle(), styleIndeces[0], styleIndeces[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannablecontent);
        } else {
            // No participant matched, so the names are shown plain.
            textView.setText(builder.toString());
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageLoader(ImageLoader mImageLoader) {
        this.mImageLoader = mImageLoader;
    }
}
