/*
 * Shows a read-only dialog with details of one or more messages. The list is stored in the
 * arguments as a parcelable ArrayList, and the text comes from MessagingUtils.getMessageDetails.
 */
package com.talvaren.client.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.talvaren.client.R;
import com.talvaren.client.ui.adapter.entity.MessageDescription;
import com.talvaren.client.util.MessagingUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailsDialog extends HolaBaseDialog {
    @SuppressWarnings("unused")
    private final static String TAG = MessageDetailsDialog.class.getSimpleName();
    
    private static final String KEY_MESSAGES = "com.talvaren.client.messages";

    public static MessageDetailsDialog newInstance(MessageDescription message) {
        ArrayList<MessageDescription> messageList = new ArrayList<MessageDescription>(1);
        messageList.add(message);
        return newInstance(messageList);
    }

    /**
     * Arguments are set only for a non-null list; a null list leaves the fragment with no
     * arguments.
     */
    public static MessageDetailsDialog newInstance(ArrayList<? extends MessageDescription> messageList) {
        final MessageDetailsDialog dialog = new MessageDetailsDialog();
        if(messageList != null) {
            final Bundle arguments = new Bundle();
            arguments.putParcelableArrayList(KEY_MESSAGES, messageList);
            dialog.setArguments(arguments);
        }
        return dialog;
    }

    @SuppressWarnings("unchecked")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This reads the list stored under KEY_MESSAGES, so it depends on the factory having set
        // the arguments.
        List<MessageDescription> message = getArguments().getParcelableArrayList(KEY_MESSAGES);

        // The OK button has no listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(getHolaActivity())
            .setTitle(R.string.message_details)
            .setMessage(MessagingUtils.getMessageDetails(getActivity(), message))
            .setPositiveButton(R.string.ok, null)
            .create();
    }
}
