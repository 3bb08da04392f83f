/*
 * Hosts one SMS conversation or a new-message screen in a swipeable pager, working out which
 * conversation to show from the launching Intent. getConversationFromIntent resolves a
 * ConversationContainer and the prefilled text, selected message IDs and search query. onCreate
 * feeds these, with the recipient list, into ConversationPagerAdapter, which shares them with
 * every fragment it creates through one arguments Bundle. Existing threads get a conversation page
 * plus a scheduled page when every address is a valid number. New messages get a single compose
 * page. Fragments call back through ConversationScreenCallbacks to swap recipients, switch pages,
 * report an emptied list or show the progress spinner, and the static getOpenIntent overloads
 * build the Intents this class reads.
 */
package com.talvaren.client.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.SmoothViewPager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.conversation.ConversationContainer;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.Contact;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.guide.PopUpHolderInterface;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.HolaBaseActivity;
import com.talvaren.client.ui.adapter.FragmentStateReferenceAdapter;
import com.talvaren.client.ui.dialog.GroupDetailsDialog;
import com.talvaren.client.ui.dialog.InvitationDialog;
import com.talvaren.client.ui.dialog.SendingThreadDialog;
import com.talvaren.client.ui.fragment.ConversationListFragment;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.ui.fragment.NewMessageFragment;
import com.talvaren.client.ui.fragment.ScheduledFragment;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.RecipientList;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationActivity extends HolaBaseActivity implements ConversationScreenCallbacks {
    /**
     * Public extras read by getConversationFromIntent: an address or PhoneContact list opens a
     * conversation by recipient, and the selected SMS IDs and query pick a message to highlight;
     * EXTRA_WEB_THREAD_ID is only set by getOpenIntent(WebMessage).
     */
    public static final String                  EXTRA_ADDRESS                   = "com.talvaren.client.EXTRA_ADDRESS";
    public static final String                  EXTRA_PHONE_CONTACTS            = "com.talvaren.client.EXTRA_PHONE_CONTACTS";
    public static final String                  EXTRA_SELECTED_DEVICE_SMS_ID    = "com.talvaren.client.selected_device_sms_id";
    public static final String                  EXTRA_SELECTED_WEB_SMS_ID       = "com.talvaren.client.selected_web_sms_id";
    public static final String                  EXTRA_SEARCH_QUERY              = "com.talvaren.client.message_query";
    private static final String                 EXTRA_WEB_THREAD_ID             = "com.talvaren.client.web_thread_id";

	/**
	 * Saved-state keys for the search selection, so a recreated activity keeps the highlighted
	 * message even when it was launched without those extras.
	 */
	private static final String 				KEY_SEARCH_QUERY				= "key_search_query";
	private static final String 				KEY_SEARCH_DEVICE_SMS_ID		= "key_search_device_sms_id";
	private static final String 				KEY_SEARCH_WEB_SMS_ID			= "key_search_web_sms_id";
    
	private static final String					RECIPIENT					= "recipients";

	public static final boolean 				DEBUG 						= false;
    private static final boolean                LOCAL_DEBUG                 = false;

    private static final String                 TAG                         = "ConversationActivity";
    
    /**
     * Fragment-manager tags; looking a dialog up by tag lets an existing instance be reused
     * instead of stacking a second copy.
     */
    private static final String FM_TAG_SHARE_CONVERSATION = "talvaren:shareconversation";
    private static final String FM_TAG_INVITE = "talvaren:invitedial";
    private static final String FM_TAG_GRPDETAILS = "talvaren:groupdetails";

    /**
     * Options-menu item IDs built in onPrepareOptionsMenu and dispatched in onOptionsItemSelected;
     * each value must stay unique.
     */
    private static final int                    ID_ACTION_CALL              = 1;
    private static final int                    ID_ACTION_SEND_VCARD_SMS    = 2;
    private static final int                    ID_ACTION_CONTACT_DETAILS   = 3;
    private static final int                    ID_ACTION_INVITE            = 4;
    private static final int                    ID_REFRESH                  = 5;
    private static final int                    ID_ACTION_ADD_CONTACT       = 6;
    private static final int                    ID_ACTION_GROUP_DETAILS     = 7;
    private static final int                    ID_ACTION_SHARE_CONVERSATION    = 8;
    
    private RecipientList                       mRecipientList;
    private ConversationPagerAdapter            mAdapter;
    private SmoothViewPager                             mViewPager;
    private PagerTabStrip                       pagerStrip;
    private ConversationContainer               mContainer;
    
    private String                              prefiledBody;
    private boolean                             activityRecreated;
    
    
    /**
     * -1 means no message is selected; the adapter only forwards IDs that differ from -1.
     */
    private long selectedDeviceID = -1;
    private long selectedWebID = -1;
    private String selected_search_query = null;
    
    
    /**
     * True when the container already holds sent, received or scheduled messages; it picks the
     * page set, the menu and whether sync progress is shown.
     */
    boolean isConversation = false;
    

    @Override
    protected boolean listensToSyncProgress() { return true; }
    
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after recreation the quick-reply close is skipped once; the flag is
        // then cleared so later resumes do call it.
        if (!activityRecreated) {
            HolaUtils.finishQuickReply(this);
        }
        else {
            activityRecreated = false;
        }
        
        if(mContainer != null) {
            mContainer.markAsRead();
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Logger.v("Container", "onDestroy");
    	if(mContainer != null) {
    		Logger.v("Container", "container != null. marking as read");
    		mContainer.markAsRead();
    	}
    	else {
    		Logger.v("Container", "container was null");
    	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();

    	// Fragment references are only released when the activity is really going away, not when
    	// it is merely stopped in the background.
    	if(isFinishing()) {
    		mAdapter.releaseReferences();
    	}
    }
    
    @Override
    protected void onSyncStarted(boolean isUserTriggered) {
        // The spinner only appears for syncs the user started while viewing an existing
        // conversation.
        setLoadingVisibility(isConversation && isUserTriggered);
    }

    @Override
    protected void onSyncStopped(boolean isUserTriggered) {
        setLoadingVisibility(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// The query is written only when non-empty; on restore Bundle.getString returns null for
    	// the missing key, which matches the field's default.
    	if(!TextUtils.isEmpty(selected_search_query)) {
    		outState.putString(KEY_SEARCH_QUERY, selected_search_query);
    	}
    	
    	outState.putLong(KEY_SEARCH_DEVICE_SMS_ID, selectedDeviceID);
    	outState.putLong(KEY_SEARCH_WEB_SMS_ID, selectedWebID);
    	
    	// Guarantees the saved Bundle is never empty before it is handed to the superclass.
    	if(outState.isEmpty()) {
    		outState.putBoolean("bug:fix", true);
    	}
    	
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        activityRecreated = savedInstanceState != null;
        
        // Resolving the container also sets prefiledBody and the selection fields as side effects;
        // the saved-state block below runs afterwards so restored values replace the Intent's.
        mContainer = getConversationFromIntent(getIntent());
        
        if(savedInstanceState != null) {
            //Restore retained recipients and saved search state.
            mRecipientList = (RecipientList) getLastCustomNonConfigurationInstance();
            
            selected_search_query = savedInstanceState.getString(KEY_SEARCH_QUERY);
        	selectedDeviceID = savedInstanceState.getLong(KEY_SEARCH_DEVICE_SMS_ID);
        	selectedWebID = savedInstanceState.getLong(KEY_SEARCH_WEB_SMS_ID);
        }
        
        // Falls back to the container's participants on a fresh start, or when nothing was
        // retained.
        if(mRecipientList == null) {
            mRecipientList = new RecipientList();
            mRecipientList.addAll(mContainer.getParticipants());
        }
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        setSupportProgressBarIndeterminateVisibility(false);
        
        pagerStrip = (PagerTabStrip)findViewById(R.id.conversation_pagerstrip);
        Utils.initPagerTabStrip(this, pagerStrip);
        mViewPager = (SmoothViewPager)findViewById(R.id.pager_conversation);
        
        isConversation = isLoadingConversation();

        
        // A conversation with any address that HolaUtils.isValidNumber rejects gets only one page,
        // because the adapter then counts one instead of two.
        boolean canReplyTo = true;
        if(isConversation) {
        	for(String address : getAddresses()) {
        			if(!HolaUtils.isValidNumber(address)) {
        				canReplyTo = false;
        				break;
        			}
        	}
        }
        
        mAdapter = new ConversationPagerAdapter(getSupportFragmentManager(), isConversation, canReplyTo, prefiledBody, 
        		selectedDeviceID, selectedWebID, selected_search_query);
        
        // The limit equals the page count (one or two), so every page stays alive and getFragment
        // can reach both the conversation and scheduled fragments.
        mViewPager.setOffscreenPageLimit(mAdapter.getCount());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
        	private int previousPosition = -1;
        	
			@Override
			public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
				// A zero pixel offset means the pager has settled on a page; previousPosition
				// starts at -1 so the first settle on page 0 is tracked, and later settles on the
				// same page are ignored.
				if(positionOffsetPixels == 0) {
					if(previousPosition != position) {
						previousPosition = position;
						Utils.hideSoftKeyboard(ConversationActivity.this);
						trackScreen(position);
					}
				} else {
					// While a drag is in progress, the extras keyboard and popups on the
					// conversation page are closed; getConversations returns null for the
					// new-message page, hence the check.
					ConversationListFragment conv = mAdapter.getConversations();
					if(conv != null) {
						conv.dismissExtrasKeyboard();
						conv.onPopUpDismissRequested(true);
					}
				}
			}

			@Override
			public void onPageSelected(int position) { }

			@Override
			public void onPageScrollStateChanged(int state) { }
		});

		
        // The tab strip is pointless with a single page, so it is hidden; the adapter's
        // notifyDataSetChanged repeats this check.
        if(mAdapter.getCount() > 1) {
            pagerStrip.setVisibility(View.VISIBLE);
        } else {
            pagerStrip.setVisibility(View.GONE);
        }

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }
    
    /**
     * A container with no messages but with scheduled ones still counts as a conversation, so the
     * scheduled page is offered.
     */
    private boolean isLoadingConversation() {
        return mContainer.getMessageCount() > 0 || mContainer.containsScheduledConversations();
    }
    
    /**
     * Resolves the conversation from the Intent, never returning null: anything unmatched yields
     * an empty ConversationContainer, which later counts as a new message.
     */
    private ConversationContainer getConversationFromIntent(Intent intent) {
    	ConversationContainer sContainer = null;
        Bundle extras = intent.getExtras();
        ArrayList<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
        
        String action = intent.getAction();
        // A launch with no action is handled like ACTION_VIEW.
        if(action == null) action = Intent.ACTION_VIEW;
        
        if(extras == null) {
            extras = new Bundle();
        }

        Uri data = intent.getData();
        if(extras.containsKey(Intent.EXTRA_TEXT)) {
            prefiledBody = intent.getStringExtra(Intent.EXTRA_TEXT);
        }

        // VIEW prefers a thread URI in the data; otherwise a web thread ID is used. Selection
        // extras default to -1 and the query to null when absent.
        if(Intent.ACTION_VIEW.equals(action)) {
            if(data != null) {
                sContainer = ConversationsManager.getInstance().get(this, data);
            } else if(extras.containsKey(EXTRA_WEB_THREAD_ID)){
            	long webThreadID = extras.getLong(EXTRA_WEB_THREAD_ID, -1);
    			sContainer = ConversationsManager.getInstance().getWebConversationContainer(webThreadID);
    		}
            
    		selectedDeviceID = extras.getLong(EXTRA_SELECTED_DEVICE_SMS_ID, -1);
    		selectedWebID = extras.getLong(EXTRA_SELECTED_WEB_SMS_ID, -1);
    		selected_search_query = extras.getString(EXTRA_SEARCH_QUERY);
            
        } else if(Intent.ACTION_SEND.equals(action)) {
            // Shared content opens without a conversation.

        } else if(Intent.ACTION_SENDTO.equals(action)) {
            // SENDTO data is the smsto: URI built by getOpenIntent(Context, List), e.g.
            // smsto:111;222 for two recipients.
            sContainer = ConversationsManager.getInstance().get(this, data);

        } else if(extras != null) {

            if(extras.containsKey(EXTRA_PHONE_CONTACTS)) {
                // For a list of recipients
                phoneContacts = (ArrayList<PhoneContact>) extras.get(EXTRA_PHONE_CONTACTS);
                sContainer = ConversationsManager.getInstance().get(this, phoneContacts, true);
            } else if(extras.containsKey(EXTRA_ADDRESS)) {
                // For single SMS
                String address = extras.getString(EXTRA_ADDRESS);
                // A single address is wrapped as a PhoneContact with whatever ContactsManager
                // returns for it, giving the same manager call as the list case.
                Contact contact = ContactsManager.getInstance(this).getContact(address);
                phoneContacts.add(new PhoneContact(contact, address));
                sContainer = ConversationsManager.getInstance().get(this, phoneContacts, true);
            }
        }
        
        if(sContainer == null) {
        	sContainer = new ConversationContainer();
        }
        
        return sContainer;
    }
    
    /**
     * Builds the container from the mRecipientList field's values.
     */
    private ConversationContainer getConversationFromRecipientList(RecipientList recipents) {
    	ArrayList<PhoneContact> phoneContacts = new ArrayList<PhoneContact>(mRecipientList.values());
    	return ConversationsManager.getInstance().get(this, phoneContacts, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // New-message screens keep the default menu; conversations rebuild theirs from scratch on
        // every call, hence menu.clear.
        if(!isConversation) {
            return super.onPrepareOptionsMenu(menu);
        }
        
        menu.clear();
        
        int numberCount = mRecipientList.size();
        PhoneContact singleRecipient = mRecipientList.getIfOnlyRecipient();
        // Example: one saved contact with a valid, unregistered number gets Call, Send contact,
        // View contact, Invite, Share and Refresh; one valid unsaved number gets Call, Save to
        // contacts, Share and Refresh; a group gets Group details, Share and Refresh.
        boolean hasOnlyContact = numberCount == 1 && singleRecipient.isContact();
        
        // numberCount is tested first so singleRecipient is only dereferenced when there is
        // exactly one recipient.
        if(numberCount == 1 && HolaUtils.isValidNumber(singleRecipient.getPhoneNumber())) {
            menu.add(Menu.NONE, ID_ACTION_CALL, Menu.NONE, R.string.call).setIcon(R.drawable.ic_menu_call);
        }
        
        if(hasOnlyContact) {
            menu.add(Menu.NONE, ID_ACTION_SEND_VCARD_SMS, Menu.NONE, R.string.send_contact_via_sms).setIcon(R.drawable.ic_menu_send_contact_via_sms);
        }
        
        if(hasOnlyContact){
            menu.add(Menu.NONE, ID_ACTION_CONTACT_DETAILS, Menu.NONE, numberCount == 1 ? R.string.view_contact : R.string.group_details).setIcon(R.drawable.ic_menu_view_contact);
        } else if (numberCount > 1){          
        	menu.add(Menu.NONE, ID_ACTION_GROUP_DETAILS, Menu.NONE, R.string.group_details).setIcon(R.drawable.ic_menu_view_contact);
        }
        
        if(hasOnlyContact && !RegisteredNumbersCache.getInstance().isRegistered(mRecipientList.getAddress()) && HolaUtils.isValidNumber(singleRecipient.getPhoneNumber())) {
            menu.add(Menu.NONE, ID_ACTION_INVITE, Menu.NONE, R.string.invite).setIcon(R.drawable.ic_menu_invite);
        }
        
        if(numberCount == 1 && !hasOnlyContact && HolaUtils.isValidNumber(singleRecipient.getPhoneNumber())) {
            menu.add(Menu.NONE, ID_ACTION_ADD_CONTACT, Menu.NONE, R.string.save_to_contacts).setIcon(R.drawable.ic_menu_save_contact);
        }
        
        menu.add(Menu.NONE, ID_ACTION_SHARE_CONVERSATION, Menu.NONE, R.string.share_thread).setIcon(R.drawable.ic_menu_share);
        // Order 999 places Refresh after the other items.
        menu.add(Menu.NONE, ID_REFRESH, 999, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        if(mAdapter != null) {
            // Any popup shown by a page is closed before the chosen action runs.
            mAdapter.dismissPopup(true);
        }
            
        // Only meaningful for single-recipient actions; the menu offers those items only when
        // there is one recipient.
        PhoneContact contact = mRecipientList.getIfOnlyRecipient();
        
        switch(item.getItemId()) {
        case ID_ACTION_CALL:
            Open.nativeDial(this, contact.getPhoneNumber());
            return true;
        case ID_ACTION_SEND_VCARD_SMS: {
        	String vCardData = ContactUtils.getContactsContactCard(contact, this);
            Open.composeBody(this, vCardData, Open.ComposeType.SEND_CONTACT);
            return true;
        }
        case ID_ACTION_CONTACT_DETAILS:
            contact = mRecipientList.getIfOnlyRecipient();
            // With no single recipient, control breaks out and falls through to the superclass
            // handler.
            if(contact != null) {
                Open.nativeViewContact(this, contact.getContact().getContactID());
                return true;
            }
            break;
        case ID_ACTION_GROUP_DETAILS:
        	// Show Group Details Dialog
             groupDetailDialog = (GroupDetailsDialog) getSupportFragmentManager().findFragmentByTag(FM_TAG_GRPDETAILS);
             if(groupDetailDialog != null) {
                 if(groupDetailDialog.isAdded()){
                     groupDetailDialog.dismiss();
                 }
             } else {
             	groupDetailDialog = GroupDetailsDialog.newInstance(mRecipientList);
             }
             groupDetailDialog.show(getSupportFragmentManager(), FM_TAG_GRPDETAILS);
             return true;
        case ID_ACTION_INVITE:
        	if (Utils.isOnline(this)) {
                InvitationDialog invitationDialog = (InvitationDialog) getSupportFragmentManager().findFragmentByTag(FM_TAG_INVITE);
                if(invitationDialog == null) {
                	invitationDialog = InvitationDialog.newInstance(contact);
                } else if(invitationDialog.isAdded()){
                	invitationDialog.dismiss();
                }
                invitationDialog.show(getSupportFragmentManager(), FM_TAG_INVITE);
        	}
        	else {
        		HolaUtils.dialogNetworkprompt(this).show();
        	}
            return true;
        case ID_REFRESH:
        	if(Utils.isOnline(this)) {
        		// The spinner is shown at once rather than waiting for the sync service's start
        		// callback.
        		onSyncStarted(true);
        		HolaTrack.trackUiEvent(getApplicationContext(), "refresh");
        		SyncoService.startSync(this, 3, true, "Conversation Activity - action_refresh");
        	}
        	else {
        		HolaUtils.dialogNetworkprompt(this).show();
        	}
        	return true;
        	
        case ID_ACTION_ADD_CONTACT:
            ContactUtils.addContact(this, getRecipientList() == null ? "" : getRecipientList().getAddress());
            return true;
        case ID_ACTION_SHARE_CONVERSATION:
        	// Sharing is offered only for a conversation made of exactly one disk conversation;
        	// otherwise the item does nothing but is still consumed.
        	if(isConversation && mContainer != null) {
	        	ArrayList<DiskConversation> convs = mContainer.getDiskConversations();
	        	if(convs != null && convs.size() == 1) {
	    	    	SendingThreadDialog newDialog = SendingThreadDialog.newInstance(this,getConversationContainer());
	  	    		newDialog.show(getSupportFragmentManager(), FM_TAG_SHARE_CONVERSATION);
	        	}
        	}
        	return true;
        }

        return super.onOptionsItemSelected(item);
         
    }
    
    /**
     * Holds the group-details dialog last found or created in onOptionsItemSelected.
     */
    GroupDetailsDialog groupDetailDialog ;
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home: {
            // CLEAR_TOP brings an existing MainActivity to the front, removing activities above it
            // from the task, and this activity finishes as well.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        }
        
        return super.onMenuItemSelected(featureId, item);
    }

    public void switchToScheduledFragment() {
        if(mViewPager != null) {
        	// The switch to the scheduled page runs after a 500 ms delay on a Handler bound to the
        	// creating thread's looper.
        	Handler hh = new Handler();
        	hh.postDelayed(new Runnable() {
				
				@Override
				public void run() {

					mViewPager.setCurrentItem(ConversationPagerAdapter.FRAGMENT_SCHEDULE, true);
				}
			}, 500);
        }
    }
    
    public void switchToConversationFragment() {
    	if(mViewPager != null) {
	    	// Posting to the pager's queue runs the page switch after work already queued for that
	    	// view.
	    	mViewPager.post(new Runnable() {
				
				@Override
				public void run() {
					mViewPager.setCurrentItem(ConversationPagerAdapter.FRAGMENT_MESSAGES, true);
				}
			});
		}
    }
    
    @Override
    public void replaceRecipientList(RecipientList newList) {
        mRecipientList = newList;
    }
    
    @Override
    public List<String> getAddresses() {
        return mRecipientList.getAddresses();
    }
    
    /**
     * Re-resolves the container from the current Intent and stores it in mContainer.
     */
    private ConversationContainer getContainerSafely() {
    	mContainer = getConversationFromIntent(getIntent());
        return mContainer;
    }
    
    @Override
    public RecipientList getRecipientList() {
        return mRecipientList;
    }
    
    @Override
    public boolean onMessageListEmptied(HolaFragment fragment) {
        // Finishes only when the adapter reports nothing left and the user has no unsent text
        // typed; true tells the caller the activity is closing.
        if(mAdapter.shouldFinishEmptyAdapter()) {
            ConversationListFragment cFragment;
            cFragment = mAdapter.getConversations();

            /* Only if we lose the current conversation and the user doesn't have anything typed */
            if(cFragment != null && TextUtils.isEmpty(cFragment.getTypedText())) {
                finish();
                return true;
            }
        }

        return false;
    }
    
    @Override
    public void setLoadingVisibility(boolean visible) {
        setSupportProgressBarIndeterminateVisibility(visible);
    }
    
    @Override
    public void onScheduledSet() {
        switchToScheduledFragment();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keeps the live recipient list across configuration changes; onCreate reads it back with
        // getLastCustomNonConfigurationInstance.
        return mRecipientList;
    }
    
    @Override
    public boolean isRecipientAContact() {
        // A null or empty list is never a contact.
        return mRecipientList == null || mRecipientList.isEmpty() ? false : mRecipientList.isSingleContact();
    }
    
    @SuppressWarnings("deprecation")
	private void trackScreen(final int position) {
		String ga_text = null;
		switch (position) {
		case ConversationPagerAdapter.FRAGMENT_MESSAGES:
			ga_text = isConversation ? "Conversation" : "New SMS";
			break;
		case ConversationPagerAdapter.FRAGMENT_SCHEDULE:
			ga_text = "Scheduled";
			break;
		}
		HolaTrack.trackView(getApplicationContext(), ga_text);

	}
	
	@Override
	public void onStartSchedulingPressed() {
		// Scheduling starts from the conversation page, so the pager is moved there before the
		// fragment is asked to begin.
		if(isConversation) {
			switchToConversationFragment();
			
			ConversationListFragment conversationFragmnet = mAdapter.getConversations();
			if(conversationFragmnet != null) {
				conversationFragmnet.performStartScheduling();
			}
		}
	}
	
	@Override
	public ConversationContainer getConversationContainer() {
		return mContainer;
	}
    
    /* ------Intents for opening conversations ------ */
    public static Intent getOpenIntent(Context context, String address) {
        // Wraps one address and delegates to the list overload.
        List<String> addresses = new ArrayList<String>(1);
        addresses.add(address);
        return getOpenIntent(context, addresses);
    }
    
    /**
     * Builds a SENDTO Intent whose smsto: URI joins all addresses with semicolons; a null or empty
     * list leaves the data unset.
     */
    public static Intent getOpenIntent(Context context, List<String> addresses) {
        Intent intent = new Intent();
        intent.setClass(context, ConversationActivity.class);
        intent.setAction(Intent.ACTION_SENDTO);
        
        if (addresses != null && !addresses.isEmpty()) {
            int count = addresses.size();
            StringBuilder uriBuilder = new StringBuilder();
            for(int i = 0; i < count; ++i) {
                // A separator is added before every address except the first, so no leading or
                // trailing semicolon appears.
                if(uriBuilder.length() != 0) {
                    uriBuilder.append(';');
                }
                uriBuilder.append(addresses.get(i));
            }
            final Uri uri = Uri.parse("smsto:" + uriBuilder.toString());
            intent.setData(uri);
        }
        
        return intent;
    }
     
    /**
     * Opens a device thread with no message selected and no query.
     */
    public static Intent getOpenIntent(Context context, long deviceThreadID) {
    	return getOpenIntent(context, deviceThreadID, -1, null);
    }
    
    /**
     * The query is attached only together with a selected message; e.g. thread 42 with
     * selectedDeviceID -1 yields just the VIEW action and the thread URI ending in 42.
     */
    public static Intent getOpenIntent(Context context, long deviceThreadID, long selectedDeviceID, String optionalSearchQuery) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        
        Uri data = Uri.withAppendedPath(TelephonyWrapper.MmsSms.CONTENT_CONVERSATIONS_URI, String.valueOf(deviceThreadID));
        intent.setData(data);
        
        if(selectedDeviceID != -1) {
        	intent.putExtra(EXTRA_SELECTED_DEVICE_SMS_ID, selectedDeviceID);
        	intent.putExtra(EXTRA_SEARCH_QUERY, optionalSearchQuery);
        }
        
        return intent;
    }
    
    /**
     * Chooses, in order, the device thread with its SMS ID, then the web thread with its SMS ID,
     * then an address-based SENDTO Intent.
     */
    public static Intent getOpenIntent(Context context, WebMessage item, String optionalSearchQuery) {
    	Intent intent = new Intent(context, ConversationActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        
        if(item.getDeviceThreadID() != -1) {
        	// Open Device Thread
        	Uri data = Uri.withAppendedPath(TelephonyWrapper.MmsSms.CONTENT_CONVERSATIONS_URI, String.valueOf(item.getDeviceThreadID()));
        	intent.setData(data);
        	intent.putExtra(EXTRA_SELECTED_DEVICE_SMS_ID, item.getDeviceSMSID());
        } else if(item.getWebThreadID() != -1) {
        	// Open Web Thread
        	intent.putExtra(EXTRA_WEB_THREAD_ID, item.getWebThreadID());
        	intent.putExtra(EXTRA_SELECTED_WEB_SMS_ID, item.getWebSMSID());
        } else {
        	intent = getOpenIntent(context, item.getAddress());
        }
        
        // Added on every path, although getConversationFromIntent reads the query only for VIEW
        // Intents, so the address fallback ignores it.
        if(!TextUtils.isEmpty(optionalSearchQuery)) {
        	intent.putExtra(EXTRA_SEARCH_QUERY, optionalSearchQuery);
        }
        
        return intent;
    }
       
    /**
     * Supplies one or two pages; the count fixed in the constructor decides whether the scheduled
     * page exists at all.
     */
    public class ConversationPagerAdapter extends FragmentStateReferenceAdapter {
        private static final int FRAGMENT_MESSAGES = 0;
        private static final int FRAGMENT_SCHEDULE = 1;
        
        /**
         * One Bundle instance is passed to every fragment this adapter creates, so all pages see
         * the same prefilled text, selection and query.
         */
        final Bundle arguments = new Bundle();
        /**
         * True for existing conversations; it picks ConversationListFragment over
         * NewMessageFragment for page 0 and gates the fragment getters.
         */
        boolean loadScheduledAsWell = false;
        
        @SuppressWarnings("deprecation")
		public ConversationPagerAdapter(FragmentManager fm, boolean isConversation, boolean canReplyTo, String prefilledBody, 
        		long selectedDeviceSMSID, long selectedWebSMSID, String optionalSearchQuery) {
        			
            // Two pages only for a conversation whose addresses are all valid numbers; otherwise
            // one.
            super(fm, isConversation ? (canReplyTo ? 2 : 1) : 1);
            
            this.loadScheduledAsWell = isConversation;
            
            if(!TextUtils.isEmpty(prefilledBody)) {
                arguments.putString(Intent.EXTRA_TEXT, prefilledBody);
            }
            
            // A device SMS selection takes precedence; the web ID is stored only when no device ID
            // is given.
            if(selectedDeviceSMSID != -1) {
                arguments.putLong(EXTRA_SELECTED_DEVICE_SMS_ID, selectedDeviceSMSID);
            } else if(selectedWebSMSID != -1){
            	arguments.putLong(EXTRA_SELECTED_WEB_SMS_ID, selectedWebSMSID);
            }
            
            if(optionalSearchQuery != null) {
            	arguments.putString(EXTRA_SEARCH_QUERY, optionalSearchQuery);
            }
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if(getCount() > 1) {
                pagerStrip.setVisibility(View.VISIBLE);
            } else {
                pagerStrip.setVisibility(View.GONE);
            }
        }

        /**
         * Pages for which Utils.as yields null are skipped; the rest are told whether the user
         * requested the dismissal.
         */
        public void dismissPopup(boolean user) {
            //Only fragments the adapter currently holds are notified
            Class<PopUpHolderInterface> callbackClazz = PopUpHolderInterface.class;
            PopUpHolderInterface callback;
            for(int i = 0, c = getCount(); i < c; ++i) {
                callback = Utils.as(callbackClazz, getFragment(i));
                if(callback != null) {
                    callback.onPopUpDismissRequested(user);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fm = null;
            switch(position) {
            case FRAGMENT_MESSAGES:
                if(loadScheduledAsWell) {
                    fm = ConversationListFragment.newInstance();
                    fm.setArguments(arguments);
                }
                else {
                    fm = NewMessageFragment.newInstance();
                    fm.setArguments(arguments);
                }
                break;
                
                
            case FRAGMENT_SCHEDULE:
                fm = ScheduledFragment.newInstance();
                fm.setArguments(arguments);
                
                break;
            }
            
            return fm;
        }
        
        /**
         * Null for new messages; otherwise the fragment at the scheduled position, as cast by
         * Utils.as.
         */
        public ScheduledFragment getScheduledFragment() {
            if(!loadScheduledAsWell) {
                return null;
            }
            
            else {
                return Utils.as(ScheduledFragment.class, getFragment(FRAGMENT_SCHEDULE));
            }
        }
        
        @SuppressWarnings("deprecation") @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale.
            Locale l = Locale.getDefault();
            
            switch(position) {
            case FRAGMENT_MESSAGES:
                return getString(R.string.conversation).toUpperCase(l);
            case FRAGMENT_SCHEDULE:
                return getString(R.string.scheduled).toUpperCase(l);
            }
            
            return null;
        }
        
        /**
         * Null for new messages, where page 0 is a NewMessageFragment.
         */
        public ConversationListFragment getConversations() {
            if(!loadScheduledAsWell) {
                return null;
            }
            
            else {
                return Utils.as(ConversationListFragment.class, getFragment(FRAGMENT_MESSAGES));
            }
        }
        
        /**
         * Only an existing conversation can finish: its list must have loaded with no messages,
         * and the scheduled page must be absent or loaded with at most one entry. Example: 0
         * messages and 1 scheduled gives true; 0 messages and 2 scheduled gives false.
         */
        boolean shouldFinishEmptyAdapter() {
        	boolean shouldFinish = false;
        	 
        	 if(loadScheduledAsWell) {
        		 ConversationListFragment cFragment = getConversations();
        		 if(cFragment != null) {
        			 Log.i(TAG, "Found conversation fragment " + cFragment);
        			 if(cFragment.hasLoadedMessages()) {
        				 Log.i(TAG, "And it has loaded messages");
        				 if(cFragment.getMessageCount() <= 0) {
        					 ScheduledFragment sFragment = getScheduledFragment();
        					 if(sFragment == null || (sFragment.hasLoadedMessages() && sFragment.getScheduledCount() <= 1)) {
        						 shouldFinish = true;
        					 }
        				 }
        			 }
        		 }
        	 }
        	 
        	 return shouldFinish;
         }
    }
}
