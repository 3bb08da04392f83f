/*
 * Shows the messages of the conversation held by the host activity's ConversationContainer in a
 * ListView fed by a cursor loader, and keeps the action bar title, subtitle and avatar in step
 * with that conversation. onAttach captures the host as ConversationScreenCallbacks. onCreateView
 * builds the list, onActivityCreated attaches the adapter and starts the loader, and
 * onLoadFinished swaps in the cursor, scrolls once to a searched or last message and reports empty
 * lists to the host. Tapping a row opens its links or a context menu whose delete action runs a
 * background task over the row and all its combined messages. IconAsync rebuilds the action bar
 * header on resume, registration and contact changes, with the refreshingBar flag keeping one
 * refresh at a time.
 */
package com.talvaren.client.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvaren.client.App;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.mqtt.MqttService;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.data.MMSBundleCache;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.SendingMethod;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.guide.TutorialPopup;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.activity.ConversationScreenCallbacks;
import com.talvaren.client.ui.activity.QueuedTask;
import com.talvaren.client.ui.activity.SyncStateCallbacks;
import com.talvaren.client.ui.adapter.ConversationListAdapter;
import com.talvaren.client.ui.adapter.entity.IMessage;
import com.talvaren.client.ui.adapter.entity.MessageDescription;
import com.talvaren.client.ui.dialog.InvitationDialog;
import com.talvaren.client.ui.dialog.MessageDetailsDialog;
import com.talvaren.client.ui.dialog.MethodSelectionDialog;
import com.talvaren.client.ui.dialog.URLActionSelectionDialog;
import com.talvaren.client.ui.loader.ConversationListLoader;
import com.talvaren.client.util.AnchoredListPopup;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.ImageUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Messenger;
import com.talvaren.client.util.RecipientList;
import com.talvaren.client.util.Utils;
import com.talvaren.client.widget.CircleDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the list of messages for one or more conversation threads.
 */
public class ConversationListFragment
    extends ReplyBarFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, RegisteredNumbersCache.OnRegisteredNumbersListener, SyncStateCallbacks, ContactsManager.ContactChangeListener {
    /**
     * Log tag passed to Logger in the resend dialog handler.
     */
    private static final String TAG = ConversationListFragment.class.getSimpleName();

    /**
     * Fragment manager tags used to show dialogs; FM_TAG_INVITE is also used to look up an
     * existing InvitationDialog so it can be reused rather than duplicated.
     */
    private static final String FM_TAG_MESSAGE_DETAILS = "talvaren:message_details";
    private static final String FM_TAG_ACTION_SELECTION = "talvaren:action_dialog";
    protected static final String FM_TAG_INVITE = "talvaren:convinvite";
    /**
     * Context menu item ids reuse the string resource ids of their labels, so
     * onContextItemSelected compares getItemId against the same constants that onCreateContextMenu
     * passed to menu.add.
     */
    private static final int ID_COPY_TEXT = R.string.copy_text;
    private static final int ID_FORWARD = R.string.forward;
    private static final int ID_RESEND = R.string.resend;
    private static final int ID_MESSAGE_DETAILS = R.string.view_message_details;
    private static final int ID_DELETE = R.string.delete;
    private static final int ID_SHARE_MESSAGE = R.string.share_sms;

    /**
     * Group id given to the delete and resend menu items; every other item uses Menu.NONE.
     */
    private static final int GROUP_DEFAULT = 502;
    /**
     * Loader id; onCreateLoader builds a loader only for this id, and onLoaderReset clears the
     * adapter only for it.
     */
    private static final int LOADER_CONVERSATION = 15;

    private ConversationListAdapter mAdapter;
    private ListView conversationList;
    private TextView empty;
    /**
     * True only when the fragment was created without saved state; onLoadFinished clears it on the
     * first load, so the empty-list onScheduledSet call happens at most once per fresh creation.
     */
    boolean justIn;
    /**
     * Controls the one-time scroll in onLoadFinished; onCreate sets it true only when there is no
     * saved state, and it is cleared after the first scroll so later reloads (for example after a
     * sync) keep the user's position.
     */
    private boolean fixPosition = true;

    private ConversationScreenCallbacks mParentCallbacks;
    private static final int DEBUG_OTHER_CLIENT = 9123;
    /**
     * Set by IconAsync.onPreExecute and cleared in onPostExecute or onCancelled; while set,
     * refreshActionbarInfos returns at once so two header refreshes never overlap.
     */
    private boolean refreshingBar;
    /**
     * The current header refresh task; a new instance replaces it once it has finished, because an
     * AsyncTask instance can be executed only once.
     */
    private IconAsync iconAsync;
    /**
     * Set on the first onLoadFinished and never reset; read through hasLoadedMessages.
     */
    private boolean hasLoaded = false;

    /**
     * These three overrides turn on draft, contact status and scheduling support in the
     * ReplyBarFragment base.
     */
    @Override
    protected boolean allowDrafts() {
        return true;
    }

    @Override
    protected boolean hasSupportForContactStatus() {
        return true;
    }

    @Override
    protected boolean hasSupportForScheduling() {
        return true;
    }

    /**
     * Returns the URI of the first disk conversation in the container, or null when the container
     * reports no disk conversation list.
     */
    @Override
    protected Uri getDisplayingUri() {

        List<DiskConversation> diskConv = mParentCallbacks.getConversationContainer().getDiskConversations();

        return diskConv != null ? diskConv.get(0).getConversationURI() : null;

    }

    /**
     * The host activity must implement ConversationScreenCallbacks; almost every method here goes
     * through mParentCallbacks, so a wrong host fails here with a message naming the activity
     * instead of later.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mParentCallbacks = (ConversationScreenCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConversationScreenCallbacks");
        }
    }

    @Override
    public boolean shouldHideEditor() {
        return true;
    }

    /**
     * No arguments are set here; onStart and markSearchedMessageSelection read getArguments and
     * handle it being null.
     */
    public static HolaFragment newInstance() {
        ConversationListFragment fragment = new ConversationListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The online-status tutorial is kept pending only when the Guide still shows it and the
        // registered numbers cache reports the conversation's numbers as registered; the
        // send-method tutorial depends on the Guide alone.
        if (allowTutorials()) {
            boolean shouldShowStatusPopup = RegisteredNumbersCache.getInstance().isRegistered(getNumbers());
            this.m_PopupStatusShouldBeVisible = Guide.isOnlineStatusTutorialVisible(this.getActivity()) && shouldShowStatusPopup;
            this.popUpSendVisible = Guide.isChangeMethodTutorialVisible(getActivity());
        }

        // The fragment adds no options menu items, and onOptionsItemSelected declines every item.
        setHasOptionsMenu(false);
        this.initActionbar();

        // Scroll to the searched or last message only on a fresh creation; after a restore the
        // list keeps its own position.
        this.fixPosition = savedInstanceState != null ? false : true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Asks the container for its display name and ignores the result; any effect stays inside the
     * container.
     */
    private void initActionbar() {
        final ConversationContainer container = mParentCallbacks.getConversationContainer();
        container.getDisplayName(getActivity(), false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Computed here as well as in onCreate, because onActivityCreated runs again when the
        // fragment's view is rebuilt.
        this.justIn = savedInstanceState == null;
        // The adapter is created here, after onCreateView has assigned conversationList, so the
        // list view exists when the adapter is attached.
        this.mAdapter = new ConversationListAdapter(getActivity(), this);
        this.conversationList.setAdapter(this.mAdapter);
        // initLoader reuses a loader that survived a configuration change and delivers its last
        // cursor to onLoadFinished again instead of querying anew.
        getLoaderManager().initLoader(LOADER_CONVERSATION, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Text passed through the arguments under EXTRA_TEXT goes into the composer and gets
        // focus; since arguments persist, this repeats on every onStart.
        Bundle extras = this.getArguments();
        if (extras != null && extras.containsKey(Intent.EXTRA_TEXT)) {
            this.composer.setText(extras.getString(Intent.EXTRA_TEXT));
            this.composer.requestFocus();
        }
        this.getSherlockActivity().getSupportActionBar().setDisplayUseLogoEnabled(true);

        // The grouped reminder opens only while its tutorial is still visible and the cache's
        // isRegisteredAndUnregistered check passes for the conversation's numbers.
        boolean shouldShow = RegisteredNumbersCache.getInstance().isRegisteredAndUnregistered(getNumbers());
        if (Guide.isGroupedRememberTutorialVisible(getActivity()) && shouldShow) {
            Guide.openGroupedReminder(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        // The reply bar views are bound from the inflated layout before the list lookups below.
        bindReplyBar(view);

        this.empty = (TextView) view.findViewById(R.id.conversation_tv_empty);
        this.conversationList = (ListView) view.findViewById(R.id.conversation_list);
        this.conversationList.setOnTouchListener(this);
        // The empty view reads "loading" until the first load finishes; onLoadFinished and
        // onLoaderReset then switch it to the no-messages text.
        this.empty.setText(R.string.loading_messages);
        this.conversationList.setEmptyView(this.empty);
        // The list starts hidden; once the adapter is attached, AdapterView's empty-view handling
        // shows either the list or the empty text depending on whether the adapter has rows.
        this.conversationList.setVisibility(View.GONE);

        conversationList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the user starts dragging the list, the list takes focus and the soft
                // keyboard is hidden, so the composer stops holding the keyboard open while
                // reading.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                    Utils.hideSoftKeyboard(getSherlockActivity());
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
                // Chooses the tap action from the number of links in the row's body text: zero
                // opens the context menu, one opens that link directly, and two or more open a
                // dialog to pick one.
                TextView bodyTextView = (TextView) view.findViewById(android.R.id.text1);
                URLSpan[] spans = bodyTextView.getUrls();

                if (spans.length == 0) {
                    view.showContextMenu();
                } else if (spans.length == 1) {
                    openIntent(spans[0]);
                } else {
                    URLActionSelectionDialog mSelectionDialog = URLActionSelectionDialog.newInstance(spans);
                    mSelectionDialog.show(getFragmentManager(), FM_TAG_ACTION_SELECTION);
                }
            }
        });

        // Long presses, and showContextMenu calls from the tap handler, both reach
        // onCreateContextMenu through this registration.
        registerForContextMenu(this.conversationList);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter gets the current recipient count on every resume; it is -1 when the host has
        // no recipient list.
        if (mAdapter != null) {
            mAdapter.setRecipientCount(getRecipientCount());
        }

        refreshActionbarInfos();

        // These two listeners are added on every resume and removed in onStop.
        RegisteredNumbersCache.getInstance().addOnRegisteredChangedListener(this);
        ContactsManager.getInstance(getActivity()).addOnContactListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a task that is already running is cancelled; AsyncTask then calls onCancelled
        // instead of onPostExecute, which clears refreshingBar.
        if (iconAsync != null) {
            if (iconAsync.getStatus() == AsyncTask.Status.RUNNING) {
                iconAsync.cancel(true);
            }
        }
    }

    /**
     * Starts at most one header refresh. If no task exists or the last one has finished, a fresh
     * IconAsync is created; it is executed only when still PENDING, so a task that is still
     * running is left to finish.
     */
    private void refreshActionbarInfos() {
        if (refreshingBar) {
            return;
        }

        if (iconAsync == null || iconAsync.getStatus() == AsyncTask.Status.FINISHED) {
            iconAsync = null;
            iconAsync = new IconAsync();
        }

        if (iconAsync.getStatus() == AsyncTask.Status.PENDING) {
            iconAsync.execute();
        }
    }

    /**
     * Runs only for free-enabled conversations and only while attached. The online friends status
     * text for the conversation's numbers replaces the subtitle, while an empty status leaves
     * whatever subtitle buildConversationTitle set.
     */
    private void refreshActionbarSubtitle() {
        if (isAdded() == false) {
            return;
        }

        ActionBar bar = getSherlockActivity().getSupportActionBar();

        if (bar == null)
            return;

        boolean isHolaRegistered = mParentCallbacks.getConversationContainer().isFreeEnabled();

        if (isHolaRegistered) {
            String subtitle = MqttService.getOnlineFriends(App.getContext()).getStatusText(App.getContext(), getNumbers());

            if (TextUtils.isEmpty(subtitle) == false) {

                bar.setSubtitle(subtitle);
            }
        }

    }

    /**
     * Posted to the UI thread by onContactCacheUpdated, because that callback may arrive on
     * another thread.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            refreshActionbarInfos();

        }
    };

    /**
     * Builds two comma-separated strings from the participants: their numbers, and their display
     * names with a number as fallback for non-contacts. For example, contact Ann on 555-1 plus
     * non-contact 555-2 gives the title "Ann, 555-2" and the subtitle "555-1, 555-2". The icon is
     * the cached avatar of the first contact, or the group icon when there are several
     * participants.
     */
    private void buildConversationTitle() {

        StringBuilder addressBuilder = new StringBuilder();
        StringBuilder contactBuilder = new StringBuilder();
        List<PhoneContact> participants = mParentCallbacks.getConversationContainer().getParticipants();
        int contactCount = 0;
        // Only the first contact's id is recorded; it selects the cached avatar below.
        long firstContactID = -1;

        for (PhoneContact participant : participants) {
            if (addressBuilder.length() != 0) {
                addressBuilder.append(", ");
            }

            if (contactBuilder.length() != 0) {
                contactBuilder.append(", ");
            }

            addressBuilder.append(participant.getPhoneNumber());
            if (participant.isContact()) {
                contactCount++;
                if (contactCount == 1) {
                    firstContactID = participant.getContact().getContactID();
                }
                contactBuilder.append(participant.getDisplayName());
            } else {
                contactBuilder.append(participant.getPhoneNumber());
            }
        }

        String addresstitle = addressBuilder.toString();
        String contactsTitle = contactBuilder.toString();

        // With no participant numbers at all, the title falls back to the anonymous label and no
        // subtitle is kept.
        if (TextUtils.isEmpty(addresstitle)) {
            contactsTitle = getString(R.string.anonymous);
            addresstitle = null;
        }

        // The strings are built before this check, but the action bar is touched only while the
        // fragment is attached to its activity.
        if (isAdded() == false) {
            return;
        }

        ActionBar bar = getSherlockActivity().getSupportActionBar();

        bar.setTitle(contactsTitle);

        Drawable bitmapDr = null;
        // The address subtitle is shown only when at least one participant is a contact. The
        // avatar comes only from the image loader's cache; nothing is fetched here.
        if (contactCount >= 1) {

            bar.setSubtitle(addresstitle);
            InboxListFragment.ConversationsImageLoader loader = InboxListFragment.getImageLoader();
            long contactID = firstContactID;
            if (loader != null) {
                Bitmap bit = loader.getCachedAvatar(contactID);

                if (bit != null) {
                    bitmapDr = new BitmapDrawable(getActivity().getResources(), bit);
                } else {
                    bitmapDr = null;
                }

            }

        }

        // With several participants the group icon replaces any contact avatar found above.
        if (participants.size() > 1) {
            bitmapDr = getResources().getDrawable(R.drawable.ic_group);
        }
        setActionbarIcon(isRegisteredConversation(), bitmapDr);
        // Called last so a non-empty online status overrides the address subtitle set above.
        refreshActionbarSubtitle();

    }

    private boolean isRegisteredConversation() {
        return mParentCallbacks.getConversationContainer().isFreeEnabled();
    }

    /**
     * A null drawable falls back to the default contact icon. The image is then cropped to a
     * circle, and for free-enabled conversations it is placed into the indicator_avatar layer of
     * the free indicator drawable before becoming the action bar logo.
     */
    private void setActionbarIcon(boolean isRegistered, Drawable drawable) {
        if (isAdded() == false) {
            return;
        }

        ActionBar bar = getSherlockActivity().getSupportActionBar();
        if (bar == null) {
            return;
        }

        Drawable dr = drawable == null ? getResources().getDrawable(R.drawable.ic_contact) : drawable;
        Resources res = getResources();
        dr = new BitmapDrawable(res, ImageUtils.getCircleBitmap(ImageUtils.drawableToBitmap(dr)));

        if (isRegistered) {
            LayerDrawable layer = (LayerDrawable) res.getDrawable(R.drawable.free_indicator_layer);
            layer.setDrawableByLayerId(R.id.indicator_avatar, dr);
            dr = layer;
        }

        bar.setLogo(dr);

    }

    /**
     * Returns -1 when the host has no recipient list, otherwise the list size.
     */
    private int getRecipientCount() {
        int recCount = -1;
        RecipientList mRec = mParentCallbacks.getRecipientList();
        if (mRec != null) {
            recCount = mParentCallbacks.getRecipientList().size();
        }
        return recCount;
    }

    /**
     * Builds the menu only for the conversation list. Multimedia messages get no forward or share
     * items, and only outgoing messages get resend.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == this.conversationList.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            IMessage message = mAdapter.getMessage(getActivity(), info.position);
            boolean isMMS = message.containsMultimedia();

            menu.setHeaderTitle(R.string.message);
            menu.add(Menu.NONE, ID_COPY_TEXT, Menu.NONE, R.string.copy_text);

            if (!isMMS) {
                menu.add(Menu.NONE, ID_FORWARD, Menu.NONE, R.string.forward);
            }

            menu.add(GROUP_DEFAULT, ID_DELETE, Menu.NONE, R.string.delete);

            // If the message is outgoing, then there should be the option to
            // resend
            if (!message.isIncoming()) {
                menu.add(GROUP_DEFAULT, ID_RESEND, Menu.NONE, R.string.resend);
            }

            menu.add(Menu.NONE, ID_MESSAGE_DETAILS, Menu.NONE, R.string.view_message_details);
            if (!isMMS) {
                menu.add(Menu.NONE, ID_SHARE_MESSAGE, Menu.NONE, R.string.share_sms);
            }
        }
    }

    /**
     * Each item handled here returns true. A missing message or an unknown id falls through to the
     * superclass.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onContextItemSelected(android.view.MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        IMessage messageClicked = getMessageFromInfo(info);

        int itemID = item.getItemId();

        if (messageClicked != null) {

            if (itemID == ID_FORWARD) {
                Open.composeBody(getActivity(), messageClicked.getBody(), Open.ComposeType.SEND_CONTACT);
                return true;
            }

            if (itemID == ID_MESSAGE_DETAILS) {
                showMessageDetails(info.position);
                return true;
            }

            else if (itemID == ID_DELETE) {
                boolean isMMSMessage = messageClicked.containsMultimedia();
                String messageDetails = getString(R.string.delete_sms_comfirmation);

                // Deletion happens only after the user confirms; "no" just closes the dialog.
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(messageDetails)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                HolaTrack.trackUiEvent(getSherlockActivity().getApplicationContext(), "delete", "delete message");

                                // The row position is captured when the user confirms, so the
                                // delete task and the queued retry both use the same row.
                                final int position = info.position;
                                boolean foundDiskMessage = messageBelongsToDevice(position);

                                // When the row holds a message stored on the device and the app is
                                // not the default SMS app, it first asks to become default and
                                // queues the delete for the next resume. The delete then runs only
                                // if that request was granted; otherwise it starts at once.
                                if (foundDiskMessage && MessagingUtils.isDefaultSmsApp(getActivity()) == false) {
                                    MessagingUtils.setDefaultSmsApp(getActivity());
                                    addOnActivityResumedTask(new QueuedTask() {
                                        @Override
                                        public void execute() {
                                            if (MessagingUtils.isDefaultSmsApp(getActivity())) {
                                                new DeleteMessageTask().execute(position);
                                            }
                                        }
                                    });

                                } else {
                                    new DeleteMessageTask().execute(position);
                                }
                            }

                        }).setNegativeButton(R.string.no, null).create();

                dialog.show();

                return true;
            }

            else if (itemID == ID_RESEND) {
                // Resends the body to the conversation's current numbers with the reply bar's
                // charset, after the user picks a method.
                showResendMethodDialog(messageClicked.getBody(), getNumbers(), getCharset());
                return true;
            }

            else if (itemID == ID_COPY_TEXT) {
                Utils.copyToClipboard(getActivity(), messageClicked.getBody());

                Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();

                return true;
            }

            else if (itemID == ID_SHARE_MESSAGE) {
                // The shared text names the recipients as sender for incoming messages and "me"
                // for outgoing ones; it falls back to the anonymous label when there is no
                // recipient list.
                String name = getString(R.string.anonymous);

                if (mParentCallbacks.getRecipientList() != null) {
                    name = mParentCallbacks.getRecipientList().toStringNames(getActivity());
                }

                HolaTrack.trackUiEvent(getHolaActivity().getApplicationContext(), HolaTrack.Action.share_sms);

                StringBuilder tmp = new StringBuilder();
                tmp.append(MessagingUtils.toShareText(messageClicked.isIncoming() ? name : getString(R.string.me),
                        messageClicked.getBody()));
                tmp.append("\n");
                // The share footer is appended after a newline, and the whole text is trimmed
                // before it is handed to the share intent.
                tmp.append(getString(R.string.share_via_talvaren));

                Open.shareConversationContent(getActivity(), tmp.toString().trim());
                return true;
            }

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Determines if a message belongs to the current device
     * 
     * @param position
     *            Position to message on the list for the selected Messages
     * @return Returns TRUE if the message belongs to the current device or
     *         FALSE if it belongs to another device
     */
    private boolean messageBelongsToDevice(int position) {
        // Checks the row's own message first, then its combined messages in order, stopping at the
        // first one from the disk source. For example, a row whose own message is not from disk
        // and whose combined positions are [4, 5], with 5 from disk, gives true.
        boolean foundDiskMessage = false;
        MessageDescription message = mAdapter.getMessage(getActivity(), position);
        if (message != null) {
            if (message.getSource() == DiskConversation.CONV_TYPE) {
                foundDiskMessage = true;
            } else {
                List<Integer> combinedPos = mAdapter.getCombinedMessagePositions(position);

                if (combinedPos != null) {
                    int count = combinedPos.size();

                    for (int index = 0; foundDiskMessage == false && index < count; index++) {
                        MessageDescription combinedMessage = mAdapter.getMessage(getActivity(), combinedPos.get(index));
                        if (combinedMessage != null) {
                            if (combinedMessage.getSource() == DiskConversation.CONV_TYPE) {
                                foundDiskMessage = true;
                            } else {
                                foundDiskMessage = false;
                            }
                        }

                    }
                }

            }
        }

        return foundDiskMessage;
    }

    /**
     * A null menu info gives null, which sends onContextItemSelected to the superclass.
     */
    private IMessage getMessageFromInfo(AdapterView.AdapterContextMenuInfo info) {
        return info == null ? null : mAdapter.getMessage(getActivity(), info.position);
    }

    /**
     * Displays a list of MessageDescriptions representing the current message
     * selected and its combined messages.
     * 
     * @param position
     *            position of the message in the list view
     */
    private void showMessageDetails(int position) {
        List<Integer> positions = mAdapter.getCombinedMessagePositions(position);

        // Get the current message and all combined messages and gather a List
        // of
        // MessageDescriptions that represent them
        ArrayList<MessageDescription> details = new ArrayList<MessageDescription>();
        details.add(mAdapter.getMessage(getActivity(), position));
        List<Integer> messageBundle = mAdapter.getCombinedMessagePositions(position);
        if (messageBundle != null) {
            int count = messageBundle.size();
            for (int i = 0; i < count; i++) {
                details.add(mAdapter.getMessage(getActivity(), messageBundle.get(i)));
            }
        }

        MessageDetailsDialog detailsDialog = MessageDetailsDialog.newInstance(details);
        detailsDialog.show(getFragmentManager(), FM_TAG_MESSAGE_DETAILS);
    }

    /**
     * The dialog offers the free method only when every check in the registered numbers cache
     * passes for these numbers. Choosing the invitation method is only logged; any other choice is
     * sent through mMessenger with this body, charset and numbers.
     */
    private void showResendMethodDialog(final String body, final List<String> numbers, final int charset) {
        MethodSelectionDialog methodDialog = MethodSelectionDialog.newInstance(RegisteredNumbersCache.getInstance()
                .isRegistered(numbers), false);
        methodDialog.setOnMethodSelectedListener(new MethodSelectionDialog.OnMethodSelectedListener() {
            @Override
            public void onMethodSelected(int selectedMethod) {
                if (Messenger.isInvalidRecipients(numbers)) {
                    trackUiResend(selectedMethod, numbers.size());
                }

                switch (selectedMethod) {
                    case R.string.invite_to_hola:
                        Logger.w(TAG, "Resend Method Dialog cannot have a invitation method");
                        break;
                    default:
                        Logger.d(TAG, "onMethodSelected. Should send message now");
                        mMessenger.sendMessage(getActivity(), selectedMethod, charset, numbers, body, false);
                        break;
                }
            }
        });

        methodDialog.show(getFragmentManager(), MethodSelectionDialog.FM_TAG);
    }

    /**
     * The registration and contact listeners added in onResume are removed here. Adapter resources
     * are released only when the activity is finishing, so a rotation keeps them for the recreated
     * fragment.
     */
    @Override
    public void onStop() {
        super.onStop();
        RegisteredNumbersCache.getInstance().removeOnRegisteredChangedListener(this);

        if (getActivity().isFinishing() && mAdapter != null) {
            mAdapter.releaseResources();
        }
        
        ContactsManager.getInstance(getActivity()).removeOnContactListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        // The loader queries the messages of the host's conversation container.
        return loaderID == LOADER_CONVERSATION ? new ConversationListLoader(getActivity(), mParentCallbacks.getConversationContainer()) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Order matters: the cursor is swapped in before the empty text changes, the scroll
        // position is worked out against the new rows, and only then is an empty list handled.
        this.hasLoaded = true;
        mAdapter.swapCursor(cursor);
        empty.setText(R.string.no_messages);

        // Called on every load so the search highlight is applied to each new cursor, but a
        // position is looked up only while fixPosition is still true.
        int pos = markSearchedMessageSelection(this.fixPosition);
        if (this.fixPosition) {
            this.conversationList.setSelection(pos);
            this.fixPosition = false;
        }

        boolean isEmpty = this.mAdapter.isEmpty();
        if (isEmpty) {
            // If the host handles the emptied list (returns true), nothing more is done for this
            // load.
            if (this.mParentCallbacks.onMessageListEmptied(this)) {
                return;
            }
        }

        // On the first load after a fresh creation, an empty list tells the host to call
        // onScheduledSet.
        if (this.justIn) {
            this.justIn = false;
            if (isEmpty) {
                this.mParentCallbacks.onScheduledSet();
            }
        }
    }

    /**
     * A device SMS id in the arguments takes precedence over a web SMS id; either one marks the
     * search query in the adapter. When no position is found the result is the last row, so 20
     * rows with no arguments give 19, and an empty list gives -1.
     */
    private int markSearchedMessageSelection(boolean findPosition) {
        int pos = -1;
        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey("com.talvaren.client.selected_device_sms_id")) {
                long messageID = args.getLong("com.talvaren.client.selected_device_sms_id", -1);
                String messageQuery = args.getString("com.talvaren.client.message_query");
                mAdapter.markSearchQueryFromDeviceSMSID(messageID, messageQuery);
                if (findPosition) {
                    pos = mAdapter.getPositionOfDeviceSMSID(messageID);
                }
            }

            else if (args.containsKey("com.talvaren.client.selected_web_sms_id")) {
                long messageID = args.getLong("com.talvaren.client.selected_web_sms_id", -1);
                String messageQuery = args.getString("com.talvaren.client.message_query");
                mAdapter.markSearchQueryFromWebSMSID(messageID, messageQuery);
                if (findPosition) {
                    pos = mAdapter.getPositionOfWebSMSID(messageID);
                }
            }
        }

        if (pos == -1) {
            pos = conversationList.getCount() - 1;
        }

        return pos;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset, so the list no longer reads rows
        // from it.
        if (loader.getId() == LOADER_CONVERSATION) {
            this.mAdapter.swapCursor(null);
            this.empty.setText(R.string.no_messages);
        }
    }

    /**
     * The conversation is marked as read on sending only when the user is already looking at its
     * bottom.
     */
    @Override
    public void onSendingStarted(int method, boolean isScheduled) {
        super.onSendingStarted(method, isScheduled);

        if (conversationIsAtBottom()) {
            mParentCallbacks.getConversationContainer().markAsRead();
        }
    }

    /**
     * The list counts as at the bottom when it has children, its last visible position is the
     * adapter's last index, and the last child's bottom edge fits within the list height. For
     * example, with 30 rows, last visible position 29, child bottom 800 and list height 820, it is
     * true; with a child bottom of 840 the last row is clipped and it is false.
     */
    private boolean conversationIsAtBottom() {

        int childCo;
        boolean lastPositionVisible;
        boolean atBottom = false;

        if (this.conversationList != null && mAdapter != null) {

            childCo = this.conversationList.getChildCount();

            if (childCo > 0) {

                lastPositionVisible = this.conversationList.getLastVisiblePosition() == (this.conversationList.getAdapter().getCount() - 1);

                atBottom = lastPositionVisible
                        && this.conversationList.getChildAt(this.conversationList.getChildCount() - 1).getBottom() <= this.conversationList.getHeight();

            }
        }

        return atBottom;
    }

    @Override
    public void onMessageSentSuccessfully(int methodSent, boolean isScheduled) {
        super.onMessageSentSuccessfully(methodSent, isScheduled);
        // A scheduled send tells the host through onScheduledSet; an immediate send only runs the
        // superclass handling.
        if (isScheduled) {
            this.mParentCallbacks.onScheduledSet();
        }
    }

    @Override
    public void onSendingComplete() {
        super.onSendingComplete();
        // The balance label is refreshed from Prefs once sending is complete.
        balance.setText(Prefs.getFormatedBalance(App.getContext()));
    }

    @Override
    protected List<String> getNumbers() {
        return this.mParentCallbacks.getAddresses();
    }

    /**
     * Returns 0 before the adapter exists, otherwise the adapter's visible count.
     */
    public int getMessageCount() {
        return this.mAdapter == null ? 0 : this.mAdapter.getVisibleCount();
    }

    /**
     * Called when pull-to-refresh has been completed.
     */
    public void onRefreshComplete() {
        if (mAdapter != null)
            this.mAdapter.notifyDataSetChanged();

        updateBalanceLabel();
    }

    /**
     * Opens the span's URL with ACTION_VIEW through Utils.openIntent; a null span is ignored.
     */
    private void openIntent(URLSpan urlSpan) {
        if (urlSpan != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlSpan.getURL()));
            Utils.openIntent(getActivity(), intent);
        }
    }

    @Override
    protected void onSendMethodChanged(int method, boolean userDrivenAction) {
        super.onSendMethodChanged(method, userDrivenAction);

        switch (method) {
            // Choosing the SIM method while a schedule is set clears the schedule with an
            // explanatory alert, then falls through to default so the SIM method is also stored in
            // mMethodSelected.
            case SendingMethod.METHOD_SIM:
                if (mMessenger.isScheduledSet) {
                    AlertDialog dialog = new AlertDialog.Builder(this.getActivity()).setMessage(R.string.scheduled_unscheduled_more)
                            .setPositiveButton(R.string.ok, null).create();
                    dialog.show();
                    mMessenger.setScheduledSet(false, false);
                }
            default:
                mMethodSelected = method;
                break;

            // The invitation method never changes mMethodSelected. It needs a network connection
            // and a single recipient; with several recipients getIfOnlyRecipient gives null and
            // nothing is shown.
            case R.string.invite_to_hola:
                if (Utils.isOnline(getActivity())) {

                    PhoneContact contact = mParentCallbacks.getRecipientList().getIfOnlyRecipient();

                    if (contact != null) {
                        InvitationDialog dialog = (InvitationDialog) getFragmentManager().findFragmentByTag(FM_TAG_INVITE);

                        // An existing invitation dialog found by tag is reused; if it is already
                        // added it is dismissed first, so show does not add a fragment that is
                        // already in the fragment manager.
                        if (dialog == null) {
                            dialog = InvitationDialog.newInstance(contact);
                        } else if (dialog.isAdded()) {
                            dialog.dismiss();
                        }

                        dialog.show(getFragmentManager(), FM_TAG_INVITE);
                    }

                } else {
                    HolaUtils.dialogNetworkprompt(getActivity()).show();
                }

                break;

        }

    }

    /**
     * The contact flag is checked only for a single recipient, and the free method is offered
     * according to the registered numbers cache. A chosen item closes the popup and goes through
     * onSendMethodChanged as a user-driven change.
     */
    @Override
    protected void showMethodSelectionPopup(Context context, int selectedMethod) {
        boolean recipientIsContact = false;
        boolean singleRecipient = getNumbers().size() == 1;
        if (singleRecipient) {
            recipientIsContact = mParentCallbacks.isRecipientAContact();
        }

        boolean freeEnabled = RegisteredNumbersCache.getInstance().isRegistered(getNumbers());

        AnchoredListPopup popup = new AnchoredListPopup(getActivity(), this.sendMethodButton, R.layout.popup_anchored_list_item,
                SendingMethod.newSendingMethodList(getActivity(), recipientIsContact, freeEnabled, true));

        popup.setOnItemSelectedListener(new AnchoredListPopup.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AnchoredListPopup popup, SendingMethod a_SelectedItem, int method_action) {
                popup.dismiss();
                onSendMethodChanged(method_action, true);
            }
        });

        popup.show();
    }

    /**
     * Scheduling runs with METHOD_HOLA when the SIM method was selected; any other selected method
     * is kept.
     */
    public void performStartScheduling() {
        if (mMethodSelected == SendingMethod.METHOD_SIM) {
            mMethodSelected = SendingMethod.METHOD_HOLA;
        }

        mMessenger.startScheduling(this.getActivity(), false);
    }

    /**
     * May be called off the UI thread, so the refresh is posted to it, and only while the fragment
     * is attached.
     */
    @Override
    public void onRegisteredNumbersModified() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    refreshActionbarInfos();

                }
            });
        }
    }

    public boolean hasLoadedMessages() {
        return hasLoaded;
    }

    /**
     * Refreshes the action bar in two passes. onPreExecute, on the UI thread, builds the title and
     * shows a quick icon from the cache or resources. doInBackground refreshes the participants
     * and loads a contact thumbnail if needed. onPostExecute rebuilds the title from the refreshed
     * participants and sets the final icon.
     */
    private class IconAsync extends AsyncTask<Void, Void, Drawable> {

        @Override
        protected void onPreExecute() {
            refreshingBar = true;

            buildConversationTitle();

            List<PhoneContact> parts = mParentCallbacks.getConversationContainer().getParticipants();

            Drawable bitmap = null;

            // If the fragment is detached the task cancels itself; refreshingBar, already set, is
            // cleared again in onCancelled.
            if (isAdded() == false) {
                cancel(true);
            } else {

                if (parts.size() > 1) {
                    bitmap = new CircleDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_group));

                } else if (parts.size() == 1) {

                    InboxListFragment.ConversationsImageLoader loader = InboxListFragment.getImageLoader();

                    PhoneContact single = parts.get(0);

                    // The quick icon is the cached avatar for a contact, or the launcher icon when
                    // isTALVAREN is true; otherwise it stays null and setActionbarIcon uses the
                    // default contact icon.
                    if (loader != null && single.isContact()) {
                        Bitmap cachedBitmap = loader.getCachedAvatar(parts.get(0).getContact().getContactID());

                        if (cachedBitmap != null) {
                            bitmap = new BitmapDrawable(getResources(), cachedBitmap);
                        }
                    }

                    else if (single.isTALVAREN()) {
                        bitmap = getResources().getDrawable(R.drawable.ic_launcher);
                    }
                }
                setActionbarIcon(mParentCallbacks.getConversationContainer().isFreeEnabled(), bitmap);
            }

        }

        @Override
        protected Drawable doInBackground(Void... params) {
            // Cancellation and attachment are checked at the start and again before each costly
            // step, because the fragment may be detached while this runs off the UI thread.
            if (isCancelled())
                return null;

            mParentCallbacks.getConversationContainer().refreshParticipants(ConversationListFragment.this.getActivity());
            List<PhoneContact> participants = mParentCallbacks.getConversationContainer().getParticipants();
            int participantCount = participants.size();
            Bitmap showingAvatar = null;
            BitmapDrawable drawable = null;

            if (!isCancelled() && isAdded()) {
                if (participantCount == 1) {
                    PhoneContact contact = participants.get(0);
                    if (contact.isContact()) {

                        InboxListFragment.ConversationsImageLoader loader = InboxListFragment.getImageLoader();

                        // The thumbnail is requested as a square sized to the action bar height.
                        int dimen = getSherlockActivity().getSupportActionBar().getHeight();

                        long contactID = participants.get(0).getContact().getContactID();
                        if (loader != null) {
                            showingAvatar = loader.getCachedAvatar(contactID);
                        }

                        if (showingAvatar == null) {

                            if (isCancelled() || !isAdded())
                                return null;

                            showingAvatar = ContactUtils.getContactThumbnail(contactID, getContentResolver(), dimen, dimen);

                            // A thumbnail fetched from the content resolver is handed to the
                            // shared image loader through addCachedAvatar.
                            if (loader != null)
                                loader.addCachedAvatar(String.valueOf(contactID), showingAvatar);
                        }
                    } else if (contact.isTALVAREN()) {
                        showingAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    }

                } else if (participantCount > 1) {
                    showingAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group);
                }

                // Any participant case that gives no image (no participants, a contact without
                // thumbnail, or another non-contact) ends with the default contact icon.
                if (showingAvatar == null) {
                    if (isCancelled() || !isAdded())
                        return null;

                    showingAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact);
                }

                drawable = new BitmapDrawable(getResources(), showingAvatar);
            }

            // Returns null when cancelled or detached; the drawable is otherwise always set from
            // showingAvatar.
            return drawable;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Drawable avatar) {
            // The flag is cleared before the attachment check, so later refreshes can start even
            // when this result is discarded.
            refreshingBar = false;

            if (isAdded()) {
                buildConversationTitle();
                setActionbarIcon(mParentCallbacks.getConversationContainer().isFreeEnabled(), avatar);
            }
        }

        @Override
        protected void onCancelled() {
            refreshingBar = false;
        }

    }

    @Override
    public void onSyncStopped(boolean isUserTriggered) {
        super.onSyncStopped(isUserTriggered);

        // After a sync stops the loader is restarted, so the list is queried again and picks up
        // synced messages.
        getLoaderManager().restartLoader(LOADER_CONVERSATION, null, this);
    }

    @Override
    public void onContactCacheUpdated() {

        // Contact cache updates may arrive off the UI thread; the header refresh is posted only
        // while attached.
        if (isAdded()) {
            getActivity().runOnUiThread(mRunnable);
        }

    }

    /**
     * Deletes the pressed row's message together with every message combined into that row; for a
     * row at 6 with combined positions [7, 8], positions 7, 8 and 6 are deleted in that order. A
     * failing delete is logged and skipped. A deleted text message is marked as deleted, while a
     * multimedia one is removed from the MMS bundle cache. The result is true if at least one
     * delete succeeded.
     */
    private class DeleteMessageTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            Integer positionPressed = params[0];

            boolean somethingWasDeleted = false;

            List<Integer> combinedMessagesRow = mAdapter.getCombinedMessagePositions(positionPressed);
            if (combinedMessagesRow == null) {
                combinedMessagesRow = new ArrayList<Integer>(1);
            }

            combinedMessagesRow.add(positionPressed);
            for (Integer hiddenPosition : combinedMessagesRow) {

                IMessage message = mAdapter.getMessage(App.getContext(), hiddenPosition);
                boolean deleted = false;
                try {
                    deleted = message.delete(App.getApplication());
                } catch (Exception e) {
                    Logger.log(e, true);
                }

                if (deleted) {
                    if (!message.containsMultimedia()) {
                        message.markAsDeleted(App.getApplication());
                    } else {
                        MMSBundleCache.getInstance().removePart(message.getMessageID());
                    }

                    if (somethingWasDeleted == false) {
                        somethingWasDeleted = true;
                    }
                }

            }

            return somethingWasDeleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A successful delete shows a toast and starts a sync so the deletion is carried to
            // the synced copy.
            if (result) {
                Toast.makeText(App.getContext(), R.string.message_deleted, Toast.LENGTH_SHORT).show();
                
                SyncoService.startSync(App.getContext(), 1, false, "Message deleleted");
                
            }

            // The adapter is refreshed whether or not anything was deleted; an emptied list is
            // reported to the host, which may then close the screen.
            if (mAdapter != null && isAdded()) {
                // Force a reload of the list if something changed so that
                // dividers
                // appear correctly
                mAdapter.notifyDataSetChanged();

                if (mAdapter.isEmpty()) {
                    ConversationListFragment.this.mParentCallbacks.onMessageListEmptied(ConversationListFragment.this);
                }
            }
        }
    }

    @Override
    protected void lastSeenChanged() {
        // Redraws the subtitle when the last-seen information changes.
        refreshActionbarSubtitle();
    };

    /**
     * While the status tutorial is pending, the composer is disabled and the popup is shown after
     * a 500 ms delay; showStatusPopup enables the composer again. Otherwise the superclass shows
     * its own popups.
     */
    @Override
    protected void showPopupsResume() {

        if (m_PopupStatusShouldBeVisible) {
            setComposerEnabled(false);

            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStatusPopup(getView());
                }

            }, 500);
        } else {
            super.showPopupsResume();
        }
    }

    // Tutorial handling
    private TutorialPopup popUpStatus;

    /**
     * Set in onCreate from the Guide and the registration check, and cleared once the user
     * dismisses the status popup.
     */
    protected boolean m_PopupStatusShouldBeVisible = false;

    /**
     * Creates the status popup the first time it is needed and anchors it below the action bar
     * title view, 26 units down. On devices before Honeycomb MR1 a layout pass is requested
     * afterwards. The composer is re-enabled only while attached.
     */
    private void showStatusPopup(View a_Root) {
        if (isAdded()) {
            TextView subtitleView = this.getSubtitleView();
            if (m_PopupStatusShouldBeVisible) {

                // Initialize it if needed
                if (popUpStatus == null) {
                    this.popUpStatus = TutorialPopup.newInstance(this.getActivity(), TutorialPopup.PopupTypeIdentifier.ONLINE_STATUS);
                    this.popUpStatus.setOnUserDismissListener(this);
                }

                if (!popUpStatus.isShowing()) {
                    popUpStatus.showAtBottom(getHolaActivity(), a_Root, subtitleView, Paint.Align.LEFT, 0, 26);
                }
            }

            if (!DeviceUtils.hasHoneycombMR1() && getView() != null) {
                getView().requestLayout();
            }

            setComposerEnabled(true);
        }
    }

    /**
     * Dismisses the status popup if it is showing and reports ONLINE_STATUS; otherwise the
     * superclass decides which popup to dismiss.
     */
    @Override
    public Integer onPopUpDismissRequested(boolean a_UserAction) {
        Integer dismissResult = null;
        // Check if the status popup is being shown
        if (this.popUpStatus != null && this.popUpStatus.isShowing()) {
            this.popUpStatus.dismiss(a_UserAction);
            dismissResult = TutorialPopup.PopupTypeIdentifier.ONLINE_STATUS;
        } else {
            dismissResult = super.onPopUpDismissRequested(a_UserAction);
        }

        return dismissResult;
    }

    @Override
    public void onUserDismissed(int a_PopupIdentifier) {
        // Handle the popups this fragment knows about
        switch (a_PopupIdentifier) {
            // Dismissing the status popup stops it from being shown again for this fragment.
            case TutorialPopup.PopupTypeIdentifier.ONLINE_STATUS: {
                m_PopupStatusShouldBeVisible = false;
            }
                break;
        }

        super.onUserDismissed(a_PopupIdentifier);
    }

    /**
     * The status popup is dismissed here, and the superclass then dismisses its own popups.
     */
    @Override
    protected void dismissAllTutorialPopups(boolean a_UserDriven) {
        if (popUpStatus != null && popUpStatus.isShowing())
            popUpStatus.dismiss(a_UserDriven);
        super.dismissAllTutorialPopups(a_UserDriven);
    }

    /**
     * Finds the action bar title view in the window's decor view. The platform id is looked up by
     * name, and when the platform has no such id (0) the ActionBarSherlock id is used. Returns
     * null when neither view exists.
     */
    private TextView getSubtitleView() {
        // We are accessing an internal resource identifier, so it is not
        // always available; fall back to the ActionBarSherlock one.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (titleId == 0) {
            titleId = R.id.abs__action_bar_title;
        }

        View subtitle = getSherlockActivity().getWindow().getDecorView().findViewById(titleId);

        subtitle = subtitle != null ? (TextView) subtitle : null;
        return (TextView) subtitle;
    }
}
