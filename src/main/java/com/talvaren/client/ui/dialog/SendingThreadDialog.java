/*
 * Shows a cancelable progress dialog while a conversation's messages are turned into plain text in
 * the background, then hands that text to a share action. newInstance packs the participants'
 * phone numbers, their joined names, the participant count and a loading message into the
 * arguments. onActivityCreated looks the conversation back up from those numbers and starts
 * ShareConversationTask, which calls buildShareConversationText off the main thread and dismisses
 * the dialog when it finishes or is cancelled. Because the instance is retained, the task field
 * survives configuration changes, so a recreated activity does not start a second task.
 */
package com.talvaren.client.ui.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;

import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.ui.adapter.entity.IMessage;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.ConversationMessageFactory;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessagingUtils;

import java.util.ArrayList;
import java.util.HashSet;

public final class SendingThreadDialog extends ProgressDialogFragment {
    private static final String EXTRA_ADDRESSES = "com.talvaren.client.addresses";

    private static final String EXTRAS_FRIEND_NAMES = "com.talvaren.client.friend_names";
    private static final String EXTRAS_FRIEND_COUNT = "com.talvaren.client.friend_count";

    private ShareConversationTask task;

    public static SendingThreadDialog newInstance(Context context, ConversationContainer conversation) {
        String names = ContactUtils.toStringCommaSeperatedName(context, conversation.getParticipants());

        SendingThreadDialog dialog = new SendingThreadDialog();
        dialog.setCancelable(true);

        Bundle args = new Bundle();
        // The cast needs getPhoneNumbers to return an ArrayList at runtime, since
        // putStringArrayList takes only that type.
        args.putStringArrayList(EXTRA_ADDRESSES, (ArrayList<String>) PhoneContact.getPhoneNumbers(conversation.getParticipants()));
        args.putString(EXTRAS_FRIEND_NAMES, names);
        args.putInt(EXTRAS_FRIEND_COUNT, conversation.getParticipants().size());
        // This key is a literal rather than one of this class's constants, and this class never
        // reads it back.
        args.putString("com.talvaren.client.message", context.getString(R.string.loading));
        dialog.setArguments(args);

        return dialog;
    }

    public SendingThreadDialog() {
        // Retaining the fragment keeps the running task and its field across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs again after each recreation of a retained fragment, so without
        // this check the share would start twice.
        if (task == null) {
            String friendNames = getArguments().getString(EXTRAS_FRIEND_NAMES);
            int friendCount = getArguments().getInt(EXTRAS_FRIEND_COUNT);

            ConversationsManager conversationsManager = ConversationsManager.getInstance();
            // The conversation is rebuilt from the stored numbers because the arguments bundle
            // holds only those numbers, not the container itself.
            ConversationContainer conversation = conversationsManager.get(getActivity(), getArguments().getStringArrayList(EXTRA_ADDRESSES));

            task = new ShareConversationTask(getActivity(), friendNames, friendCount);
            task.execute(conversation);
        }
    }

    /**
     * A non-static inner class, so it can call dismiss() and isAdded() on the enclosing dialog.
     */
    private class ShareConversationTask extends AsyncTask<ConversationContainer, Void, String> {

        private Context mContext;

        private String mFriendNames;
        private int nFriendCount;

        public ShareConversationTask(Context context, String friendNames, int nfriendCount) {
            mContext = context;

            mFriendNames = friendNames;
            nFriendCount = nfriendCount;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismiss();

            // Drops the activity reference once the task is over.
            mContext = null;
        }

        @Override
        protected String doInBackground(ConversationContainer... threads) {
            ConversationContainer thread = threads[0];
            return buildShareConversationText(mContext, thread, mFriendNames, nFriendCount);
        }

        @Override
        protected void onPostExecute(String content) {
            // Null means buildShareConversationText caught an exception, so nothing is shared or
            // tracked, but the dialog still closes below.
            if (content != null) {
                Open.shareConversationContent(mContext, content);
                HolaTrack.trackUiEvent(mContext, HolaTrack.Action.share_conversation);
            }

            // The dialog may have been detached while the background work ran, and dismissing it
            // then is skipped.
            if (isAdded()) {
                dismiss();
            }
            mContext = null;
        }
    }

    /**
     * Walks every row of the conversation cursor and appends one share line per visible message.
     * Incoming messages are attributed to the whole comma-joined name list, so in a group the
     * sender is not told apart. Outgoing messages use the "me" string. Any exception is logged and
     * turned into a null result.
     */
    private static String buildShareConversationText(Context context, ConversationContainer thread, String friendNames, int nFriendCount) {
        StringBuilder tmp = new StringBuilder();

        Cursor cursorCollection = null;

        try {
            cursorCollection = thread.queryContents(context);
            HashSet<Integer> hiddenRows = new HashSet<Integer>();

            // Only for groups does findGroupedMessages fill hiddenRows with cursor positions to
            // skip, and the sparse array it also receives is thrown away. With one friend
            // hiddenRows stays empty and every row is included.
            if (nFriendCount > 1) {
                MessagingUtils.findGroupedMessages(cursorCollection, hiddenRows, new SparseArrayCompat<>(), nFriendCount);
            }

            // Rewinds explicitly, since findGroupedMessages was handed the same cursor first.
            cursorCollection.moveToFirst();

            while (!cursorCollection.isAfterLast()) {
                if (!hiddenRows.contains(cursorCollection.getPosition())) {
                    IMessage message = ConversationMessageFactory.getInstance(context).createMessage(cursorCollection);

                    String from = message.isIncoming() ? friendNames : context.getString(R.string.me);
                    tmp.append(MessagingUtils.toShareText(from, message.getBody()));
                }
                cursorCollection.moveToNext();
            }

            // The footer follows a newline, and the final trim strips leading and trailing
            // whitespace from the whole text.
            tmp.append("\n");
            tmp.append(context.getString(R.string.share_via_talvaren));
        } catch (Exception e) {
            Logger.log(e);
            return null;
        } finally {
            // The null check covers queryContents throwing before a cursor exists.
            if (cursorCollection != null && !cursorCollection.isClosed()) {
                cursorCollection.close();
            }
        }

        return tmp.toString().trim();
    }
}
