/*
 * Shows every conversation from an InboxListLoader in an InboxListAdapter. A long press opens a
 * context menu whose items act on the pressed conversation, and a pull-to-refresh gesture starts a
 * sync through SyncoService. Listeners for the draft, unread-count, registered-number and contact
 * caches are added in onStart and onResume and removed in onStop; each of them posts one shared
 * runnable to the UI thread, which redraws the rows. A tutorial popup is anchored to the first
 * visible row, shown after a delay, and hidden or restored by the scroll, touch and tap handlers
 * through tutorialStarted, queueTutorial and popup_attachedPosition. Sync callbacks pause or
 * resume the nested contact-photo loader and drive the refresh indicator, and the first load of a
 * freshly created fragment removes obsolete threads and resumes an unfinished or failed sync.
 */
package com.talvaren.client.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talvaren.client.ErrorItem;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.data.UnreadCountCache;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.guide.PopUpHolderInterface;
import com.talvaren.client.guide.TutorialPopup;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.activity.QueuedTask;
import com.talvaren.client.ui.activity.SyncStateCallbacks;
import com.talvaren.client.ui.activity.TwoBaseUpgradeActivity;
import com.talvaren.client.ui.adapter.InboxListAdapter;
import com.talvaren.client.ui.dialog.InvitationDialog;
import com.talvaren.client.ui.dialog.SendingThreadDialog;
import com.talvaren.client.ui.loader.InboxListLoader;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * 
 * The base screen that contains all the available conversations.
 * 
 * The conversations are loaded through an {@link InboxListLoader}; tapping one opens it.
 * <br>
 * Listeners are included here and the appropriate actions are taken.
 */
public class InboxListFragment extends HolaListFragment implements
        UnreadCountCache.OnUnreadCountChangedListener,
        DraftCache.OnDraftChangedListener,
        RegisteredNumbersCache.OnRegisteredNumbersListener,
        View.OnTouchListener, PopUpHolderInterface, OnRefreshListener,
        SyncStateCallbacks,
        ContactsManager.ContactChangeListener, LoaderManager.LoaderCallbacks<List<ConversationContainer>> {

    /**
     * Tags under which the invite and share dialogs are added to the fragment manager. The invite
     * tag is looked up again so that an existing invite dialog is reused instead of a second one
     * being created.
     */
    private static final String FM_TAG_INVITE = "talvaren:inboxinvite";
    private static final String FM_TAG_SHARE_CONVERSATION = "talvaren:sharethreadconversation";

    /**
     * Bundle key that carries tutorialStarted across recreation; onSaveInstanceState writes it and
     * onCreate reads it back.
     */
    private static final String KEY_GUIDE_STARTED = "com.talvaren.client.guide_started";

    private static final String TAG = "InboxListFragment";
    private static final boolean DEBUG = false;

    /*
     * Context Menu Items
     */
    private static final int ID_VIEW = 100;
    /**
     * Item ids given to menu.add and matched in onContextItemSelected, so each value must stay
     * distinct from the others.
     */
    private static final int ID_CALL = 200;
    private static final int ID_SENDCONTACT = 300;
    private static final int ID_DELETE = 400;
    private static final int ID_INVITE = 500;
    private static final int ID_SAVE_CONTACT = 600;
    private static final int ID_SHARE_THREAD = 700;
    /**
     * Request code passed to the add-contact screen and matched in onActivityResult to redraw the
     * rows after a contact is saved.
     */
    private static final int REQ_CODE_SAVE_CONTACT = 70;
    /**
     * Id of the only loader; it is used by initLoader, onCreateLoader and onLoadFinished, and a
     * mismatch would leave the list unloaded.
     */
    private static final int ID_LOADER_CONV = 410;

    /**
     * Integer used as an id for group menu items
     */
    private static final int GROUP_DEFAULT = 1548;
    /**
     * Group ids for the context menu items; the save-to-contacts item is added with group 0
     * instead.
     */
    private static final int GROUP_SELECTED_ID = 154789;

    /**
     * Conversation the context menu acts on. The long-click listener sets it before the menu is
     * built, so onCreateContextMenu and onContextItemSelected both read it without a null check.
     */
    private ConversationContainer mSelectedConversation;

    private InboxListAdapter mAdapter;

    /**
     * List position the tutorial popup is anchored to; -1 means not anchored yet. showPOPUP fixes
     * it on the first show, and the scroll handlers show the popup only while this row is the
     * first visible one.
     */
    int popup_attachedPosition = -1;

    /**
     * True only when the fragment starts without saved state; onLoadFinished clears it after
     * running the one-time cleanup and sync check.
     */
    boolean mDoAfterFirstQuery = false;

    /**
     * Static so other code can reach it through getImageLoader. It is created in onCreate and set
     * to null in onDestroy, so readers check it for null.
     */
    public static ConversationsImageLoader mImageLoader;

    private TextView empty;

    /**
     * Progress view toggled by setListShown; it stays visible until the loader delivers data.
     */
    private View Loading;

    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * While false, any scroll event dismisses the popup. setListenerEnabled and the hide/show
     * guide methods set it, and stopTutorial clears it.
     */
    private boolean scrollListenerEnabled = false;

    /*
     * Tutorial state
     */
    TutorialPopup popUp;

    /**
     * Posts the delayed popup display; its pending callbacks are removed in onDestroyView so that
     * no popup is shown against a destroyed list.
     */
    Handler mPopupHandler;

    /**
     * True from startGreenContactTutorial until stopTutorial, and kept across recreation through
     * the saved state.
     */
    boolean tutorialStarted = false;

    public static Fragment newInstance() {
        final InboxListFragment f = new InboxListFragment();
        return f;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // onItemLongClick sets mSelectedConversation before it calls performLongClick on the list,
        // which is registered for this menu, so the conversation is known here.
        menu.setHeaderTitle(mSelectedConversation.getDisplayName(getActivity(), true));

        final int defaultGroup = GROUP_DEFAULT;

        // The call, send-contact, save and invite items all act on participant 0, so they are
        // offered only for a one-person conversation; a three-person group gets only view, share
        // and delete.
        final int participantCount = mSelectedConversation.getParticipantCount();
        PhoneContact singleContact = null;
        if (participantCount == 1) {
            singleContact = mSelectedConversation.getParticipant(0);
        }
        menu.add(GROUP_SELECTED_ID, ID_VIEW, 0, R.string.view_conversation);
        if (singleContact != null) {
            menu.add(GROUP_SELECTED_ID, ID_CALL, 0, R.string.call);

        }
        // Sharing appears only when the thread has at least one message.
        if (mSelectedConversation.getMessageCount() > 0) {
            menu.add(GROUP_SELECTED_ID, ID_SHARE_THREAD, 0, R.string.share_thread);
        }
        if (singleContact != null) {
            // A known contact can be sent as a vCard; an unknown number that passes isValidNumber
            // can be saved as a contact instead.
            if (singleContact.isContact()) {
                menu.add(GROUP_SELECTED_ID, ID_SENDCONTACT, 0, R.string.send_contact_via_sms);
            } else if (HolaUtils.isValidNumber(singleContact.getPhoneNumber())) {
                menu.add(0, ID_SAVE_CONTACT, 0, R.string.save_to_contacts).setIcon(
                        R.drawable.ic_add_recipients);
            }
        }

        menu.add(defaultGroup, ID_DELETE, 0, R.string.delete_conversation);

        // The invite is offered only for a known contact whose number RegisteredNumbersCache does
        // not report as registered.
        if (singleContact != null
                && singleContact.isContact()
                && !RegisteredNumbersCache.getInstance().isRegistered(
                        singleContact.getPhoneNumber())) {
            menu.add(defaultGroup, ID_INVITE, 0, R.string.invite_to_hola);
        }
    }

    /**
     * Creates the popup lazily and only once. A dismissal by the user adds one to the Guide
     * counter and then calls stopTutorial(false), so the same dismissal is not counted twice.
     */
    void buildPopUp() {
        if (popUp == null) {
            popUp = TutorialPopup.newInstance(getActivity(), TutorialPopup.PopupTypeIdentifier.INVITATION_TUTORIAL,
                    R.dimen.guide_bubble_width_large_text);
            popUp.setOnUserDismissListener(new TutorialPopup.OnUserDismissListener() {
                public void onUserDismissed(int popupIdentifier) {
                    Guide.increasePopupCounterCount(getActivity(), TutorialPopup.PopupTypeIdentifier.INVITATION_TUTORIAL);
                    stopTutorial(false);
                }
            });
        }

    }

    /**
     * Turns scroll handling off and hides the popup without ending the tutorial, so
     * showGuideifVisible can bring it back later.
     */
    public void hideGuideifVisible() {
        setListenerEnabled(false);
        if (popUp != null && popUp.isShowing()) {
            popUp.dismiss(false);
        }
    }

    /**
     * Shows the popup again only if its anchored row is still the first visible one. For example,
     * with the anchor at 0 and the list scrolled to 3, it stays hidden until a scroll returns to
     * 0.
     */
    public void showGuideifVisible() {
        setListenerEnabled(true);
        if (tutorialStarted && popUp != null && !popUp.isShowing()) {
            int firstVisible = getListView().getFirstVisiblePosition();
            if (popup_attachedPosition == firstVisible) {
                showPOPUP();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case ID_VIEW:
                HolaTrack.trackUiEvent(getActivity().getApplicationContext(), "send sms");

                // The conversation is opened by the phone numbers of all its participants.
                Open.startConversation(getActivity(),
                        PhoneContact.getPhoneNumbers(mSelectedConversation.getParticipants()));
                consumed = true;
                break;
            case ID_SENDCONTACT:
                // Builds a contact card from the single participant and opens the composer with
                // that card as the body.
                final String vCard = ContactUtils.getContactsContactCard(
                        mSelectedConversation.getParticipant(0), getActivity());
                Open.composeBody(getActivity(), vCard, Open.ComposeType.SEND_CONTACT);
                consumed = true;
                break;
            case ID_CALL:
                Open.nativeDial(getActivity(), mSelectedConversation.getParticipant(0)
                        .getPhoneNumber());
                consumed = true;
                break;
            case ID_SHARE_THREAD:
                SendingThreadDialog thread = SendingThreadDialog.newInstance(getActivity(),
                        mSelectedConversation);
                thread.show(getActivity().getSupportFragmentManager(), FM_TAG_SHARE_CONVERSATION);
                consumed = true;
                break;
            case ID_DELETE:
                // The checkbox is shown and pre-checked only when scheduled messages exist; when
                // it is hidden it stays unchecked, so deleteConversation receives false.
                final boolean hasScheduled = mSelectedConversation.containsScheduledConversations();
                View view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.dialog_delete_conversation, null, false);
                final CheckBox alsoScheduled = (CheckBox) view.findViewById(android.R.id.checkbox);
                alsoScheduled.setVisibility(hasScheduled ? View.VISIBLE : View.GONE);
                alsoScheduled.setChecked(hasScheduled);
                TextView dialogText = (TextView) view.findViewById(android.R.id.message);
                dialogText.setText(R.string.delete_conversation_comfirmation);

                final AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deleting messages stored on the device needs the app to be the
                                // default SMS app. If it is not, the app asks to become default
                                // and queues the delete until the activity resumes, running it
                                // only if the request was accepted. Otherwise the delete runs at
                                // once.
                                if (mSelectedConversation.containsDiskConversations()
                                        && !MessagingUtils.isDefaultSmsApp(getActivity())) {
                                    MessagingUtils.setDefaultSmsApp(getActivity());
                                    addOnActivityResumedTask(new QueuedTask() {
                                        @Override
                                        public void execute() {
                                            if (MessagingUtils.isDefaultSmsApp(getActivity()))
                                                mSelectedConversation
                                                        .deleteConversation(alsoScheduled
                                                                .isChecked());
                                        }
                                    });
                                } else {
                                    mSelectedConversation.deleteConversation(alsoScheduled
                                            .isChecked());
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                // The custom view holding the checkbox and text is attached to the dialog after
                // create and before show.
                alert.setView(view);
                alert.show();
                consumed = true;
                break;
            case ID_SAVE_CONTACT:
                ContactUtils.addContact(this, mSelectedConversation.getParticipant(0)
                        .getPhoneNumber(), REQ_CODE_SAVE_CONTACT);
                consumed = true;
                break;
            case ID_INVITE:
                if (Utils.isOnline(getActivity())) {
                    // An invite dialog already registered under the tag is reused; if it is
                    // currently added, it is dismissed first so that show can add it again.
                    InvitationDialog dialog = (InvitationDialog) getFragmentManager()
                            .findFragmentByTag(FM_TAG_INVITE);
                    if (dialog == null) {
                        dialog = InvitationDialog.newInstance(mSelectedConversation
                                .getParticipant(0));
                    } else if (dialog.isAdded()) {
                        dialog.dismiss();
                    }
                    dialog.show(getFragmentManager(), FM_TAG_INVITE);
                } else {
                    // Offline, a network prompt is shown instead of the invite dialog.
                    HolaUtils.dialogNetworkprompt(getActivity()).show();
                }
                consumed = true;
                break;

            default:
                // Ids not handled here go to the superclass, whose answer is returned.
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void setEmptyText(final CharSequence text) {
        // Writes to the empty view of this fragment's own layout.
        empty.setText(text);
    }

    @Override
    public void setListShown(final boolean set) {
        // Only the progress view is toggled; the list itself is never hidden here.
        if (set) {
            Loading.setVisibility(View.GONE);
        } else {
            Loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setListShownNoAnimation(final boolean set) {
        // Behaves the same as setListShown, with no separate animation.
        setListShown(set);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_custom_ptr_list, container, false);
        // Every child can start a pull, and a pull reaches onRefreshStarted through this fragment
        // as the listener.
        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // Mark All Children as pullable on fragments
                .allChildrenArePullable()
                // Set Refresh listener
                .listener(this)
                // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);
        empty = (TextView) v.findViewById(android.R.id.empty);
        Loading = v.findViewById(R.id.progress_loading);
        // Any touch-down on the list ends the tutorial through onTouch.
        v.findViewById(android.R.id.list).setOnTouchListener(this);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SAVE_CONTACT:
                // A newly saved contact changes how rows are drawn, so the adapter is redrawn only
                // on success.
                if (resultCode == Activity.RESULT_OK) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    public static ConversationsImageLoader getImageLoader() {
        return mImageLoader;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First-query work runs only on a fresh start; a recreated fragment skips it.
        mDoAfterFirstQuery = (savedInstanceState == null);

        // initLoader reuses an existing loader with this id across recreation, and its results
        // come back to this fragment.
        getLoaderManager().initLoader(ID_LOADER_CONV, null, this);

        setEmptyText("");
        mAdapter = new InboxListAdapter(getActivity());

        // The ListAdapter uses the image loader to load the contact
        // photos.
        mAdapter.setImageLoader(mImageLoader);

        // Now show the list.
        setListAdapter(mAdapter);

        // Registering the list lets the long-click listener's performLongClick open the context
        // menu.
        registerForContextMenu(getListView());

        // Stores the pressed row's conversation, then triggers the list's own long click to open
        // the menu. It returns true once the adapter exists, even when the row has no item.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(final AdapterView<?> adapterView, final View view,
                    final int row, final long id) {
                boolean consumed = false;
                if (mAdapter == null) {
                    consumed = false;
                } else {
                    mSelectedConversation = mAdapter.getItem(row);
                    if (mSelectedConversation != null) {
                        getListView().performLongClick();
                    }
                    consumed = true;
                }
                return consumed;
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adpt, final View view, final int position,
                    final long id) {
                if (mAdapter != null) {
                    // A tap opens the conversation and ends the tutorial as a user action, which
                    // counts toward the guide counter if the popup was showing.
                    ConversationContainer item = mAdapter.getItem(position);
                    item.startActivity(getActivity());
                    stopTutorial(true);
                }
            }
        });

        // set listener to guide the user in a scroll
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mImageLoader != null) {
                    // State 2 is AbsListView.SCROLL_STATE_FLING; image work pauses during a fling
                    // and resumes in any other state.
                    mImageLoader.setPauseWork((scrollState == 2));
                }
                if (!scrollListenerEnabled) {
                    if (popUp != null) {
                        popUp.dismiss(false);
                    }
                } else if (!DeviceUtils.hasHoneycomb()) {
                    if (scrollState == 0) {
                        if (!tutorialStarted)
                            return;
                        if (!isAdded())
                            return;
                        if (popUp == null)
                            return;
                        int firstVisible = getListView().getFirstVisiblePosition();
                        if (firstVisible == popup_attachedPosition) {
                            popUp.showAsDropDown(getListView().getChildAt(
                                    popup_attachedPosition - firstVisible));

                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                if (!scrollListenerEnabled) {
                    if (popUp != null) {
                        popUp.dismiss(false);
                    }
                } else {
                    if (!isAdded())
                        return;
                    if (!tutorialStarted)
                        return;
                    if (!isAdded())
                        return;
                    if (popUp == null)
                        return;

                    // A showing popup is dismissed once its anchor stops being the first visible
                    // row. On Honeycomb and later it comes back when the anchor returns: with the
                    // anchor at 0, scrolling to 2 dismisses it, and scrolling back to 0 shows it
                    // again after showPOPUP's delay.
                    int firstVisible = getListView().getFirstVisiblePosition();

                    if (popUp.isShowing()) {

                        if (popup_attachedPosition != firstVisible) {
                            popUp.dismiss(false);
                        }
                    } else {
                        if (scrollListenerEnabled) {
                            if (DeviceUtils.hasHoneycomb()) {
                                if (popup_attachedPosition == firstVisible) {
                                    showPOPUP();
                                }
                            }
                        }
                    }
                }
            }
        });
        getListView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                // When rows appear during an active tutorial that has no popup yet, the popup is
                // built and shown if its anchor row is visible.
                if (tutorialStarted) {
                    if (popUp == null) {
                        buildPopUp();
                        showGuideifVisible();
                    }
                }
            }
        });
        setHasOptionsMenu(true);

        // The progress view stays visible until onLoadFinished.
        setListShown(false);
    }

    public void setListenerEnabled(boolean value) {
        scrollListenerEnabled = value;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These three listeners are removed again in onStop, so notifications arrive only while
        // the fragment is started.
        DraftCache.getInstance().addOnDraftChangedListener(this);
        UnreadCountCache.getInstance().addOnUnreadChangedListener(this);
        RegisteredNumbersCache.getInstance().addOnRegisteredChangedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the tutorial flag so onResume can rebuild the popup.
        if (savedInstanceState != null)
            tutorialStarted = savedInstanceState.getBoolean(KEY_GUIDE_STARTED);
        mPopupHandler = new Handler();
        // The image loader's constructor calls getActivity, which is available at this point;
        // creating it here lets onActivityCreated hand it to the adapter.
        mImageLoader = new ConversationsImageLoader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_GUIDE_STARTED, tutorialStarted);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sync state may have changed while the fragment was paused, so the refresh indicator
        // and image pausing are set again.
        fixLoadingAnimation();
        // A tutorial restored from saved state has no popup yet, so the popup is rebuilt and
        // scheduled.
        if (tutorialStarted && popUp == null) {
            buildPopUp();
            showPOPUP();
        }
        // This listener is added on resume but removed in onStop.
        ContactsManager.getInstance(getActivity()).addOnContactListener(this);

        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        // When the app is the default-SMS notifier and the platform supports a seen flag, every
        // conversation is marked seen on resume.
        if (MessagingUtils.isDefaultSmsAppNotifier(getActivity())
                && TelephonyWrapper.Compatibility.supportsSeen())
            MessagingUtils.markAllConversationsAsSeen(getActivity());

    }

    private void fixLoadingAnimation() {
        // A running sync shows the spinner through onSyncStarted(true); otherwise
        // onSyncStopped(false) ends it, resumes image loading and starts any queued tutorial.
        boolean isSyncing = SyncoService.showSyncProgress();
        if (isSyncing) {
            onSyncStarted(true);
        } else {
            onSyncStopped(false);
        }
    }

    private void setPulltoRefreshEnabled(boolean enabled) {
        mPullToRefreshLayout.setEnabled(enabled);
    }

    @Override
    public void onStop() {
        super.onStop();
        DraftCache.getInstance().removeOnDraftChangedListener(this);
        UnreadCountCache.getInstance().removeOnUnreadChangedListener(this);
        RegisteredNumbersCache.getInstance().removeOnRegisteredChangedListener(this);
        ContactsManager.getInstance(getActivity()).removeOnContactListener(this);
        // Contacts are saved whenever the fragment stops.
        ContactsManager.saveContacts(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference; getImageLoader returns null after this.
        mImageLoader = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending showPOPUP runnable before the list view goes away.
        mPopupHandler.removeCallbacksAndMessages(null);
        if (popUp != null && popUp.isShowing()) {
            popUp.dismiss(false);
        }
    }

    /**
     * Shared by every cache callback, which posts it with runOnUiThread so the adapter is notified
     * on the main thread.
     */
    private Runnable mNotifyAdapterRunnable = new Runnable() {
        public void run() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    public void onDraftChanged(final long threadId, final boolean hasDraft) {
        if (DEBUG) {
            Log.d(TAG, "onDraftChanged");
        }

        // isAdded guards getActivity, which would be null once the fragment is detached.
        if (isAdded()) {
            getActivity().runOnUiThread(mNotifyAdapterRunnable);
        }
    }

    public void onUnreadCountChanged() {
        if (DEBUG) {
            Log.d(TAG, "onUnreadCountChanged");
        }

        if (isAdded()) {
            getActivity().runOnUiThread(mNotifyAdapterRunnable);
        }
    }

    @Override
    public Loader<List<ConversationContainer>> onCreateLoader(int loaderID, Bundle bundle) {
        // Only ID_LOADER_CONV gets a loader; any other id returns null.
        return loaderID == ID_LOADER_CONV ? new InboxListLoader(getActivity()) : null;
    }

    @Override
    public void onLoadFinished(Loader<List<ConversationContainer>> loader, List<ConversationContainer> data) {
        switch (loader.getId()) {
            case ID_LOADER_CONV:
                // Unread counts are refreshed before the adapter receives the new list.
                UnreadCountCache.getInstance().refresh();
                mAdapter.setConversations(data);
                break;
        }

        // Both branches reach setListShown, which hides the progress view.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        fixEmptyText();
        if (mDoAfterFirstQuery) {
            mDoAfterFirstQuery = false;
            ConversationsManager.getInstance().removeObseleteThreads(getActivity());
            // The sync check is skipped while an upgrade is in progress.
            if (!TwoBaseUpgradeActivity.isUpgrading(getActivity())) {
                ensureLastSyncSuccess();
            }
        }
    }

    private void ensureLastSyncSuccess() {

        Context context = getActivity();
        // A running sync service means there is nothing to resume.
        boolean isServiceRunning = Utils.isServiceRunning(context, SyncoService.class);
        if (isServiceRunning) {
            return;
        }

        // A resumed sync is started when the sync phase is not normal or the last sync was not
        // recorded as a success, and only while online.
        boolean failedPreviousSync = false;
        if (!failedPreviousSync) {
            // a sync that didn't reach its final phase is resumed here
            if (SyncoService.getSyncPhase(context) != SyncoService.SYNC_PHASE_NORMAL) {
                failedPreviousSync = true;
            }
        }

        if (!failedPreviousSync) {
            if (!Prefs.getLastSyncSuccess(context)) {
                failedPreviousSync = true;
            }
        }

        if (failedPreviousSync && Utils.isOnline(context)) {
            SyncoService.startSync(context, true, "Resuming initial/failed Sync");
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ConversationContainer>> loader) {
        // The adapter drops its list so it holds no data from a reset loader.
        mAdapter.setConversations(null);
    }

    public boolean hasPullToRefreshApplied() {
        // True only when the layout exists and its window has focus.
        return mPullToRefreshLayout != null && mPullToRefreshLayout.hasWindowFocus();
    }

    private void fixEmptyText() {
        // The empty text stays blank until the first load and reads "no messages" after that.
        final String emptyText = getString(R.string.no_messages);
        setEmptyText(emptyText);
    }

    public void onRegisteredNumbersModified() {
        if (DEBUG) {
            Log.d(TAG, "onRegisteredNumbersModified");
        }
        if (isAdded()) {
            getActivity().runOnUiThread(mNotifyAdapterRunnable);
        }
    }

    /**
     * Loads contact photos for rows. processBitmap treats each request as a contact id and fetches
     * that contact's thumbnail at the size read from ic_contact_size, the contact icon is the
     * placeholder, and the cache is added with 0.1f.
     */
    public class ConversationsImageLoader extends ImageLoader {

        protected ConversationsImageLoader() {
            super(InboxListFragment.this.getActivity(), InboxListFragment.this.getActivity()
                    .getResources().getDimensionPixelSize(R.dimen.ic_contact_size));
            setLoadingImage(R.drawable.ic_contact);

            addImageCache(InboxListFragment.this.getActivity().getSupportFragmentManager(), 0.1f);
        }

        @Override
        protected Bitmap processBitmap(final Object data) {
            return loadContactPhotoThumbnail((Long) data, getImageSize());
        }

        private Bitmap loadContactPhotoThumbnail(final Long data, final int imageSize) {
            // Returns no bitmap once the fragment is detached, since the content resolver comes
            // from the activity.
            if (!isAdded()) {
                return null;
            }
            return ContactUtils.getContactThumbnail(data, InboxListFragment.this.getActivity()
                    .getContentResolver(), imageSize, imageSize);
        }

        public Bitmap getCachedAvatar(long key) {
            // Cache keys are contact ids in decimal, so 42L is looked up as "42".
            return getImageCacheData(String.valueOf(key));
        }

        @Override
        public void addCachedAvatar(String data, Bitmap bitmap) {
            super.addCachedAvatar(data, bitmap);
        }
    }

    /**
     * With an empty list, the tutorial is queued and onSyncStopped tries again. Otherwise the list
     * scrolls to the top so the first row becomes the anchor, and an already running tutorial is
     * not restarted.
     */
    public void startGreenContactTutorial() {
        if (getListView() != null) {
            if (getListView().getCount() == 0) {
                queueTutorial = true;
            } else {
                getListView().setSelectionFromTop(0, 0);
                if (tutorialStarted) {
                    // listener already attached
                } else {
                    tutorialStarted = true;
                    buildPopUp();
                    showPOPUP();
                }
            }
        }
    }

    /**
     * Adds one to the guide counter only when the user ended a popup that was showing. It clears
     * all three flags, so a queued start does not run later.
     */
    public void stopTutorial(boolean user) {
        if (popUp != null && popUp.isShowing()) {
            if (user)
                Guide.increasePopupCounterCount(getActivity(), TutorialPopup.PopupTypeIdentifier.INVITATION_TUTORIAL);
            popUp.dismiss(false);
        }
        scrollListenerEnabled = false;
        tutorialStarted = false;
        queueTutorial = false;
    }

    boolean queueTutorial = false;

    /**
     * The popup is shown after 500 ms so that the list rows are laid out. If the anchor row has no
     * child view, nothing is shown and queueTutorial stays set.
     */
    private void showPOPUP() {
        mPopupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // On the first show with first visible 0, the anchor becomes 0 and the child index
                // is 0 - 0 = 0.
                if (popup_attachedPosition <= -1) {
                    popup_attachedPosition = getListView().getFirstVisiblePosition();
                } else {
                    Log.d(TAG, "Already attached");
                }
                View attachedView = getListView().getChildAt(
                        popup_attachedPosition - getListView().getFirstVisiblePosition());
                if (attachedView == null) {
                    return;
                }
                popUp.showAsDropDown(attachedView);
                queueTutorial = false;
            }
        }, 500);
    }

    /**
     * Returns false so the list still handles the touch after the tutorial is ended.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopTutorial(true);
                break;
        }
        return false;
    }

    /**
     * Returns INVITATION_TUTORIAL only when a showing popup was dismissed; otherwise it returns
     * null.
     */
    public Integer onPopUpDismissRequested(boolean result) {
        Integer dismissed = null;

        // Returns INVITATION_TUTORIAL only when a showing popup was dismissed, otherwise null.
        if (popUp != null && popUp.isShowing()) {
            popUp.dismiss(result);
            dismissed = TutorialPopup.PopupTypeIdentifier.INVITATION_TUTORIAL;
        }

        return dismissed;

    }

    @Override
    public void onRefreshStarted(View view) {
        if (Utils.isOnline(getActivity())) {
            HolaTrack.trackUiEvent(getHolaActivity().getApplicationContext(),
                    HolaTrack.Action.pull_to_refresh);

            // The arguments 3 and true are passed to startSync as given, along with a label.
            SyncoService.startSync(getActivity(), 3,
                    true, "InboxListFragment - Pull-To-Refresh");
        } else {
            HolaUtils.dialogNetworkprompt(getActivity()).show();
            // Offline, the pull indicator is ended in a posted runnable, so it runs on the
            // layout's thread after the pull began.
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshLayout.setRefreshComplete();
                    }
                });
            }
        }
    }

    @Override
    public void onSyncStarted(boolean userTriggered) {
        if (mImageLoader != null) {
            mImageLoader.setPauseWork(true);
        }

        // The spinner is shown only for a sync the user triggered.
        if (userTriggered && mPullToRefreshLayout != null) {
            mPullToRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    @Override
    public void onSyncStopped(boolean userTriggered) {
        if (mImageLoader != null) {
            mImageLoader.setPauseWork(false);
        }
        // A tutorial queued on an empty list is retried once the sync ends, when rows may exist.
        if (queueTutorial) {
            queueTutorial = false;
            startGreenContactTutorial();
        }
        // The refresh indicator is ended after every stop, whether or not the user triggered the
        // sync.
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshLayout.setRefreshComplete();
                }
            });
        }

    }

    @Override
    public boolean onSyncError(boolean userTriggered, ErrorItem error) {
        // Always returns false and takes no action on the error.
        return false;
    }

    @Override
    public void onContactCacheUpdated() {
        // A contact cache update can change names and photos, so the rows are redrawn.
        if (isAdded()) {
            getActivity().runOnUiThread(mNotifyAdapterRunnable);
        }
    }
}
