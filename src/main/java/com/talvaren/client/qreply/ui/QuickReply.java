/*
 * Shows incoming text messages in a dimmed pager window, one page per message, and lets the user
 * read, dismiss or delete them. Static entry points turn web, device or service messages into
 * QuickReplyMessage parcels and start this activity once per message. They launch only when the
 * app is not in the foreground or this window is already resumed. onNewIntent appends each message
 * to the inner pager adapter. Leaving a page, destroying the activity or a leave hint marks the
 * message read through a FindMessageTask. Tutorial popups are driven by three pending flags and
 * shown after a delay through one Handler, only while the current message's address is a valid
 * number.
 */
package com.talvaren.client.qreply.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.talvaren.client.App;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.conversation.WebConversation;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.guide.PopUpHolderInterface;
import com.talvaren.client.guide.TutorialPopup;
import com.talvaren.client.qreply.QuickReplyCalls;
import com.talvaren.client.qreply.entity.QuickReplyMessage;
import com.talvaren.client.qreply.find.DeleteMessageRunnable;
import com.talvaren.client.qreply.find.FindMessageTask;
import com.talvaren.client.qreply.find.ReadMessageRunnable;
import com.talvaren.client.service.MessagingService;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.test.Print;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.adapter.entity.IMessage;
import com.talvaren.client.util.HolaUIUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class QuickReply extends HolaBaseActivity implements
        QuickReplyCalls, View.OnTouchListener, PopUpHolderInterface, TutorialPopup.OnUserDismissListener {

    public static final boolean LOCAL_DEBUG = false;
    static final String TAG = QuickReply.class.getSimpleName();

    /**
     * Intent extra key carrying one parcelable QuickReplyMessage, read back by
     * getMessageFromIntent.
     */
    public static final String EXTRA_INCOMING_MESSAGE = "com.talvaren.client.incoming_message";
    /**
     * Bundle key for the adapter's message list, saved in onSaveInstanceState and restored in
     * onCreate so the pages survive recreation.
     */
    private static final String KEY_DISPLAYING_MESSAGES = "com.talvaren.client.displaying_messages";

    /**
     * Broadcast action registered in onCreate; receiving it finishes the activity.
     */
    public static final String ACTION_CLOSE_QUICKREPLY = "com.talvaren.client.close_quickreply";

    private ViewPager mViewPager;

    private PagerTitleStrip titleStrip;

    private Handler handler;
    /**
     * One popup per tutorial kind, each created on demand in showPopupOnScreen and dismissed
     * through onPopUpDismissRequested.
     */
    private TutorialPopup mSchedulingPopup, mSendingMethodPopup , popUpSwitching;
    private MessagesPagerAdapter mMessagesAdapter;
    /**
     * Pending-tutorial flags checked by showPopupOnScreen in priority order and cleared in
     * onUserDismissed when the user dismisses the matching popup.
     */
    private boolean popUpSendSmallVisible = false;
    public boolean popUpClockSmallVisible = false;


    /**
     * Set only while onNewIntent adds a page and jumps to it, so the scroll listener does not mark
     * the page being left as read.
     */
    boolean mMarkLock = false;
    /**
     * Static, so it is shared with the static entry points: true between onResume and onPause.
     * Delayed popup runnables also check it before showing.
     */
    protected static boolean isQuickReplyVisible;

    protected boolean popUpSwitchingVisible=false;
    /**
     * -1 means no switching tutorial id has been handed over yet; handleUnhandledTutorials sets
     * it.
     */
    private int popUpSwitchingId=-1;

    /**
     * Starts the activity without any visibility check. REORDER_TO_FRONT brings a running instance
     * forward so the message arrives in onNewIntent. NEW_TASK is required because the context may
     * not be an activity.
     */
    public static void displayQuickReplyMessages(Context context, QuickReplyMessage message) {
        if (message == null) {
            Logger.e(TAG, "Tried to add empty message!");
        } else {
            Intent i = new Intent(context, QuickReply.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra(EXTRA_INCOMING_MESSAGE, message);
            context.startActivity(i);
        }
    }

    public static void tryDisplayingQuickReplyMessages(Context context, QuickReplyMessage message) {
        List<QuickReplyMessage> messages = new ArrayList<>(1);
        messages.add(message);
        tryDisplayingQuickReplyMessages(context, messages);
    }

    public static void tryDisplayingQuickReplyMessages(Context context, List<QuickReplyMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            Logger.w(TAG, "Tried to display no messages");
        } else {
            // Suppressed only when App.isVisible() is true and this window is not resumed. With
            // the app in the background, the activity is launched. With the app visible and this
            // window resumed, the messages are added to the open window.
            boolean displayIt = (App.isVisible() && !isQuickReplyVisible()) ? false : true;
            if (!displayIt) {
                Logger.i(TAG, "Won't show quickreply >:(");
            } else {
                int size = messages.size();
                // Each message starts the activity separately, so each becomes its own page
                // through onNewIntent.
                for (int i = 0; i < size; i++) {
                    displayQuickReplyMessages(context, messages.get(i));
                }
            }
        }
    }

    public static boolean isQuickReplyVisible() {
        return isQuickReplyVisible;
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_CLOSE_QUICKREPLY)) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, static display calls feed this window rather than being suppressed.
        isQuickReplyVisible = true;

        // Re-shows a still-pending tutorial after returning to the screen; the delayed runnable
        // rechecks that the window is still resumed.
        if (popUpSendSmallVisible || popUpClockSmallVisible || popUpSwitchingVisible) {
            showPopupOnScreenAfter(500);
        }
    }

    private String logVisibility() {
        return new StringBuilder()
                .append(" quickReply:").append(isQuickReplyVisible ? "visible" : "hidden")
                .toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickreply);

        // Touches on these views dismiss a showing tutorial (see onTouch) without consuming the
        // event.
        findViewById(R.id.quickreply_outside).setOnTouchListener(this);
        findViewById(R.id.quickreply_popupholder).setOnTouchListener(this);

        handler = new Handler();

        // Registers the action handled by onBroadcastReceive.
        addReceiveAction(ACTION_CLOSE_QUICKREPLY);
        HolaUIUtils.dimBackground(getWindow());

        addReceiveAction(ACTION_CLOSE_QUICKREPLY);

        // Must be assigned before the adapter is built, because the adapter constructor sets the
        // strip's visibility.
        titleStrip = (PagerTitleStrip) findViewById(R.id.pager_conversation_strip);

        titleStrip.setOnTouchListener(this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOnTouchListener(this);

        // Null on a fresh start, in which case the adapter creates its own empty list.
        ArrayList<QuickReplyMessage> messages = null;
        if (savedInstanceState != null) {
            messages = savedInstanceState.getParcelableArrayList(KEY_DISPLAYING_MESSAGES);
        }

        mMessagesAdapter = new MessagesPagerAdapter(getSupportFragmentManager(),
                messages);
        mViewPager.setAdapter(mMessagesAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Index of the last page the pager settled on, starting at the first page.
            private int previousPosition = 0;

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // onPageScrolled may be called constantly
                // while dragging along the slide
                if (positionOffsetPixels == 0) {
                    // A zero pixel offset means the pager has settled. If it settled on a
                    // different page, the page left is marked read. For example, swiping from page
                    // 0 to 1 marks message 0 read, and previousPosition becomes 1.
                    if (previousPosition != position) {

                        if (!mMarkLock) {
                            onReadMessage(mMessagesAdapter.getMessage(previousPosition));
                        }

                        previousPosition = position;

                        // Hides the keyboard so it does not stay open over the newly shown
                        // message.
                        Utils.hideSoftKeyboard(QuickReply.this);

                    }
                }

            }

            /** This method will be invoked once the new page is selected */
            @Override
            public void onPageSelected(int position) {
            }
        });

        popUpSendSmallVisible = false;

        // Only a fresh start treats the launching intent as new. After recreation the saved list
        // already holds its message, and adding it again would duplicate the page.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    /**
     * True if any of the three tutorial popups currently exists and is showing.
     */
    private boolean isAnyTutorialVisible() {
        boolean any = (mSchedulingPopup != null && mSchedulingPopup.isShowing())
                || (mSendingMethodPopup != null && mSendingMethodPopup.isShowing()) || (popUpSwitching != null && popUpSwitching.isShowing());
        return any;
    }

    /**
     * The reply bar counts as visible only when a current page exists and its address passes
     * HolaUtils.isValidNumber. The tutorials are anchored to that bar.
     */
    private boolean isCurrentReplyBarVisible() {
        boolean visible = false;
        if (mMessagesAdapter.getCount() > 0) {
            int position = mViewPager.getCurrentItem();
            QuickReplyMessage msg = mMessagesAdapter.getMessage(position);
            if (msg != null) {
                visible = HolaUtils.isValidNumber(msg.getAddress());

            }

        }
        return visible;
    }

    /**
     * Delays the popup. The runnable skips it if the activity is finishing or has been paused in
     * the meantime.
     */
    protected void showPopupOnScreenAfter(long time) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing() && isQuickReplyVisible) {
                    showPopupOnScreen();
                }
            }
        }, time);
    }

    /**
     * Handles at most one tutorial per call, in the order scheduling, then sending method, then
     * switching.
     */
    protected void showPopupOnScreen() {

        if (isCurrentReplyBarVisible()) {

            // A tap on a popup's content dismisses whichever popup is showing, as a user action.
            View.OnClickListener onClick = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onPopUpDismissRequested(true);
                }
            };

            if (popUpClockSmallVisible) {

                // A new popup is built only when none is showing, so repeated calls do not stack
                // duplicates.
                if ((mSchedulingPopup == null || !mSchedulingPopup.isShowing())) {

                    mSchedulingPopup = TutorialPopup.newInstance(this, TutorialPopup.PopupTypeIdentifier.SCHEDULED_QUICK_REPLY);
                    mSchedulingPopup.showAtTop(this, findViewById(R.id.replybar_main), findViewById(R.id.guide_fakeschedule),
                            Paint.Align.RIGHT);
                    mSchedulingPopup.setOnUserDismissListener(this);

                    mSchedulingPopup.getContentView().setOnClickListener(onClick);
                }

            } else if (popUpSendSmallVisible) {
                if ((mSendingMethodPopup == null || !mSendingMethodPopup.isShowing())) {
                    mSendingMethodPopup = TutorialPopup.newInstance(this, TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD_QUICK_REPLY);
                    mSendingMethodPopup.showAtTop(this, findViewById(R.id.replybar_main), findViewById(R.id.guide_fakesend),
                            Paint.Align.RIGHT);

                    mSendingMethodPopup.getContentView().setOnClickListener(onClick);
                    mSendingMethodPopup.setOnUserDismissListener(this);
                }
            } else if(popUpSwitchingVisible){
                // The switching popup is reused once built: later calls only update its content to
                // the current id with a quantity of 1.
                if(popUpSwitchingId!=-1){
                    if(popUpSwitching==null){
                        popUpSwitching=TutorialPopup.newInstanceQuantity(this, popUpSwitchingId,1);
                        popUpSwitching.setOnUserDismissListener(this);
                    }else{
                        popUpSwitching.changeUItoValues(this,popUpSwitchingId,1);
                    }
                    if(!popUpSwitching.isShowing()) {
                        popUpSwitching.showAtTop(this, findViewById(R.id.replybar_main), findViewById(R.id.guide_fakesend),
                                Paint.Align.RIGHT);
                    }
                }else{
                    // Without an id, any showing switching popup is hidden without counting as a
                    // user action.
                    if(popUpSwitching!=null&&popUpSwitching.isShowing()){
                        popUpSwitching.dismiss(false);
                    }
                }
            }

        }

    }

    /**
     * Guards against an empty pager; getMessage also returns null out of range, which findAndRead
     * ignores.
     */
    private void markCurrentMessageAsRead() {
        int pos = mViewPager.getCurrentItem();
        if (pos >= 0 && mMessagesAdapter.getCount() > 0) {
            onReadMessage(mMessagesAdapter.getMessage(pos));
        }

    }


    /**
     * Null and already-read messages are skipped, so no lookup task is started for them.
     */
    private void findAndRead(IMessage message) {
        if (message != null && !message.isRead()) {
            findAndRun(message, new ReadMessageRunnable(App.getContext(), message));
        }
    }

    private void findAndDelete(IMessage message) {
        findAndRun(message, new DeleteMessageRunnable(App.getContext(), message));
    }

    /**
     * Starts a FindMessageTask for the message, passing along the read or delete runnable built by
     * the callers above.
     */
    private void findAndRun(IMessage message, Runnable runnable) {
        new FindMessageTask(this, runnable).execute(message);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's own list object, which is restored into a new adapter in onCreate.
        outState.putParcelableArrayList(KEY_DISPLAYING_MESSAGES, mMessagesAdapter.getDisplayingMessages());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Print.print(TAG, intent);

            // When the system reports that an existing instance was brought to the front, its old
            // pages are dropped first, so only the newly arrived message is shown.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                Log.i(TAG, "activity was reorder to front!");
                mMessagesAdapter.clearAllMessages();
            }

            QuickReplyMessage newMessage = getMessageFromIntent(intent);
            if (newMessage != null) {
                mMarkLock = true;
                mMessagesAdapter.addMessage(newMessage);
                mMessagesAdapter.notifyDataSetChanged();
                // getCount() is one past the last index, and ViewPager clamps it to the last page.
                // For example, after a third message is added, item 3 lands on index 2, without
                // animation.
                mViewPager.setCurrentItem(mMessagesAdapter.getCount(), false);
                mMarkLock = false;
            }
        }
    }

    /**
     * Returns null when there is no intent, no extras or no message parcel under the key.
     */
    private QuickReplyMessage getMessageFromIntent(Intent intent) {
        QuickReplyMessage message = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                message = extras.getParcelable(EXTRA_INCOMING_MESSAGE);
            }
        }
        return message;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lock-screen display is opt-in through the preference.
        if (Prefs.getQuickReplyLockscreenPreference(this)) {

            // Show over the lock screen
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    public static void tryDisplayingWebMessages(Context context, WebMessage webMessage) {
        List<WebMessage> list = new ArrayList<>(1);
        list.add(webMessage);
        tryDisplayingWebMessages(context, list);
    }

    /**
     * A device id of -1 marks a message with no device record. It then uses the web id and the web
     * conversation type; otherwise it uses the device id and the disk conversation type. Each
     * message passes the visibility check on its own.
     */
    public static void tryDisplayingWebMessages(Context context, List<WebMessage> webMessages) {
        QuickReplyMessage message;
        int size = webMessages.size();
        WebMessage current;
        long smsDatabaseID;
        int source;
        boolean fromWeb;
        for (int i = 0; i < size; i++) {
            current = webMessages.get(i);
            fromWeb = current.getDeviceSMSID() == -1;

            if (fromWeb) {
                smsDatabaseID = current.getWebSMSID();
                source = WebConversation.CONV_TYPE;
            } else {
                smsDatabaseID = current.getDeviceSMSID();
                source = DiskConversation.CONV_TYPE;
            }

            message = new QuickReplyMessage(smsDatabaseID, current.getDate(),
                    current.getAddress(), current.getBody(), source);
            tryDisplayingQuickReplyMessages(context, message);
        }
    }

    /**
     * Copies the IMessage fields into a QuickReplyMessage and uses the service's application
     * context to launch.
     */
    public static void tryDisplayingIMessages(MessagingService messagingService, IMessage message) {
        Context context = messagingService.getApplicationContext();
        QuickReplyMessage qMessage = new QuickReplyMessage(message.getMessageID(), message.getDate(), message.getAddress(),
                message.getBody(), message.getSource());
        tryDisplayingQuickReplyMessages(context, qMessage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once cleared, pending delayed popups skip showing and static display calls may be
        // suppressed.
        isQuickReplyVisible = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any showing tutorial, counting it as a user action only when the activity is
        // finishing. A still-pending one is scheduled to reappear, which happens only if the
        // window has been resumed by then.
        onPopUpDismissRequested(isFinishing());
        if (popUpSendSmallVisible || popUpClockSmallVisible || popUpSwitchingVisible) {
            showPopupOnScreenAfter(500);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A finger-down on a registered view while a tutorial shows dismisses it. Returning false
        // lets the pager and strip still handle the touch.
        boolean popupVisible = isAnyTutorialVisible();
        if (popupVisible) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onPopUpDismissRequested(true);
            }

        }
        return false;

    }

    @Override
    public Integer onPopUpDismissRequested(boolean userAction) {
        Integer visibleIdentifier = null;
        if (mSchedulingPopup != null && mSchedulingPopup.isShowing()) {
            visibleIdentifier = TutorialPopup.PopupTypeIdentifier.SCHEDULED_QUICK_REPLY;
            mSchedulingPopup.dismiss(userAction);
        } else if (mSendingMethodPopup != null && mSendingMethodPopup.isShowing()) {
            visibleIdentifier = TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD_QUICK_REPLY;
            mSendingMethodPopup.dismiss(userAction);
        } else if (popUpSwitching != null && popUpSwitching.isShowing()) {
            visibleIdentifier = popUpSwitchingId;
            popUpSwitching.dismiss(userAction);
        }
        return visibleIdentifier;
    }

    @Override
    public boolean onDismissMessage(QuickReplyMessage message, boolean delete) {

        boolean removed = mMessagesAdapter.removeMessage(message);
        if (removed && delete) {
            findAndDelete(message);
        }
        return removed;

    }

    @Override
    public void onScheduledTutorialRequested() {
        if (popUpSendSmallVisible || popUpClockSmallVisible || popUpSwitchingVisible) {
            showPopupOnScreenAfter(500);
        }
    }

    @Override
    public void onQuickReplyBarReady() {
        // Check if we want to display a tutorial
        if (popUpSendSmallVisible || popUpClockSmallVisible || popUpSwitchingVisible) {
            showPopupOnScreenAfter(1000);
        }
    }

    @Override
    public void onReadMessage(QuickReplyMessage incomeMessage) {
        findAndRead(incomeMessage);
    }

    @Override
    public void onUserDismissed(int popupIdentifier) {
        // Counts the dismissal in Guide, then clears the matching pending flag so later calls do
        // not show that tutorial again.
        Guide.increasePopupCounterCount(this, popupIdentifier);
        switch (popupIdentifier) {
            case TutorialPopup.PopupTypeIdentifier.SCHEDULED_QUICK_REPLY:
                popUpClockSmallVisible = false;
                break;
            case TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD_QUICK_REPLY:
                popUpSendSmallVisible = false;
                break;
            // The switching identifier is not a fixed constant, so it is compared against the
            // stored id.
            default:
                if (popupIdentifier == popUpSwitchingId) {
                    popUpSwitchingVisible = false;
                }
                break;
        }
    }

    /*
     * Adapter
     */
    public class MessagesPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<QuickReplyMessage> messages;
        /**
         * True when started empty or after clearAllMessages, false when restored from saved state;
         * addMessage does not change it.
         */
        private boolean isFirstmessage = true;

        MessagesPagerAdapter(FragmentManager fm, ArrayList<QuickReplyMessage> messages) {
            super(fm);
            if (messages == null) {
                this.messages = new ArrayList<QuickReplyMessage>();
                isFirstmessage = true;
            } else {
                this.messages = messages;
                isFirstmessage = false;
            }

            // The strip is hidden for zero or one page, since a counter is pointless then.
            if (getCount() <= 1) {
                titleStrip.setVisibility(View.GONE);
            } else {
                titleStrip.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns the live list, so callers see and affect later changes.
         */
        ArrayList<QuickReplyMessage> getDisplayingMessages() {
            return messages;
        }

        public boolean getIsFirstMessageAdded() {
            return isFirstmessage;
        }

        public void clearAllMessages() {
            messages.clear();
            isFirstmessage = true;
        }

        /**
         * Returns null for an out-of-range position instead of throwing.
         */
        public QuickReplyMessage getMessage(int pos) {
            return (pos >= 0 && pos < getCount()) ? messages.get(pos) : null;
        }

        /**
         * Does not notify the pager; the caller must call notifyDataSetChanged, as onNewIntent
         * does.
         */
        void addMessage(QuickReplyMessage newMessage) {
            messages.add(newMessage);

            toggleTitleStrip();
        }

        /**
         * Shows the strip for any non-empty list, including one page; notifyDataSetChanged then
         * hides it again for a single page.
         */
        private void toggleTitleStrip() {

            if (messages.isEmpty()) {
                titleStrip.setVisibility(View.GONE);
            } else {
                titleStrip.setVisibility(View.VISIBLE);
            }

        }


        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public QuickReplySingleFragment getItem(int pos) {
            // Builds a fresh fragment for the message at that position.
            return QuickReplySingleFragment.newInstance(messages.get(pos));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A one-based counter, e.g. position 1 of 3 gives "2/3 SMS".
            return new StringBuilder().append(position + 1).append("/")
                    .append(getCount()).append(" SMS").toString();
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces fragments to be recreated on every data change
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            toggleTitleStrip();

            // The switching tutorial is meant for a single message, so it is hidden once more than
            // one page exists.
            if(getCount()>1){
                hideSwitchingTutorials();
            }

            // Final say on the strip: hidden at zero or one page, shown otherwise.
            if (getCount() <= 1) {
                titleStrip.setVisibility(View.GONE);
            } else {
                titleStrip.setVisibility(View.VISIBLE);
                hideSwitchingTutorials();
            }
        }

        /**
         * Out-of-range positions are logged and return false; valid ones delegate to removal by
         * message.
         */
        boolean removeMessage(int position) {
            boolean removeMessage = false;
            if (position >= 0 && position < getCount()) {
                QuickReplyMessage message = getMessage(position);
                removeMessage = removeMessage(message);
            } else {
                Logger.w(TAG, "Tried to remove message @ " + position + " place");
            }

            return removeMessage;
        }

        /**
         * Removal uses the list's equals-based remove. Even when nothing was removed, an empty
         * adapter still finishes the activity.
         */
        boolean removeMessage(QuickReplyMessage message) {
            boolean removed = false;
            if (messages.remove(message)) {
                Logger.v(TAG, "removed " + message);
                notifyDataSetChanged();
                removed = true;
            }

            if (mMessagesAdapter.getCount() == 0) {
                Logger.i(TAG, "QuickReply finishing - No more messages to display");
                finish();
            }


            return removed;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks whatever page is current as read when the window goes away.
        markCurrentMessageAsRead();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pressing home or otherwise leaving also marks the current page as read.
        markCurrentMessageAsRead();
    }

    @Override
    public void handleUnhandledTutorials(int popUpId) {
        // Only shown while a single message is displayed
        if(mMessagesAdapter!=null&&mMessagesAdapter.getCount()==1){
            popUpSwitchingId=popUpId;
            popUpSwitchingVisible=true;
            showPopupOnScreenAfter(500);
        }
    }

    /**
     * Acts only when the switching tutorial is pending and showing. It dismisses the popup as a
     * non-user action and clears the flag so it will not reappear.
     */
    public void hideSwitchingTutorials() {
        if(popUpSwitchingVisible&&popUpSwitching!=null&&popUpSwitching.isShowing()){
            popUpSwitching.dismiss(false);
            popUpSwitchingVisible=false;
        }
    }
}
