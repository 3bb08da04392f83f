/*
 * Shows one incoming message in a quick-reply popup: the sender's avatar and name, the date, the
 * body, and below them either a reply bar or, for a PinMessage, a single OK button. The message
 * arrives through the fragment arguments and is read in onCreate. The host activity must implement
 * QuickReplyCalls, and the fragment reports bar readiness, read state, dismissal and tutorial
 * requests back through it. While resumed, the fragment listens to RegisteredNumbersCache and
 * redraws the avatar when registration data changes. The context menu uses a group id taken from
 * the message hash, so each instance handles only its own items.
 */
package com.talvaren.client.qreply.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.PinMessage;
import com.talvaren.client.entity.SendingMethod;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.qreply.QuickReplyCalls;
import com.talvaren.client.qreply.entity.QuickReplyMessage;
import com.talvaren.client.ui.dialog.InvitationDialog;
import com.talvaren.client.ui.fragment.ReplyBarFragment;
import com.talvaren.client.util.AnchoredListPopup;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.SmileyParser;
import com.talvaren.client.util.Utils;
import com.talvaren.client.widget.HOLAAvatar;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply-bar fragment bound to exactly one message, which is the only recipient returned by
 * getNumbers.
 */
public class QuickReplySingleFragment extends ReplyBarFragment 
	implements RegisteredNumbersCache.OnRegisteredNumbersListener {

	/**
	 * Bundle key under which newInstance stores the message and onCreate reads it back.
	 */
	private static final String ARG_MESSAGE_TO_DISPLAY = "talvaren:message_to_display";
	public static final String TAG = QuickReplySingleFragment.class.getSimpleName();
	protected static final String FM_TAG_INVITE = "talvaren:quickinvite";

	private HOLAAvatar quickreply_contact_picture;
	private TextView display_name;
	private TextView date;
	private TextView incoming_body;
	private Button ok;
	private ImageButton quickreply_more;
	
	private QuickReplyMessage incomeMessage;
	
	private QuickReplyCalls mCallback;
	private QuickASyncHandler mHandler;
	
	/**
	 * Context-menu group id, left at 0 until onCreate replaces it with the message hash;
	 * onContextItemSelected ignores items from any other group.
	 */
	private int UNIQUE_FRAGMENT_ID = 0;
	/**
	 * Distinct item ids inside the group; only their difference from one another matters to the
	 * switch in onContextItemSelected.
	 */
	private static final int ID_CALL = 0x28;
	private static final int ID_CONVERSATION = 0x32;
	private static final int ID_DELETE = 0x3c;

	/**
	 * Required factory: onCreate throws if the arguments hold no message, so a fragment made any
	 * other way fails on creation.
	 */
	public static QuickReplySingleFragment newInstance(QuickReplyMessage message) {
		QuickReplySingleFragment fragment = new QuickReplySingleFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARG_MESSAGE_TO_DISPLAY, message);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	/**
	 * The popup turns off the base class's tutorials and drafts, so replies written here are not
	 * kept as drafts.
	 */
	@Override
	protected boolean allowTutorials() {
		return false;
	}

	@Override
	protected boolean allowDrafts() {
		return false;
	}
	
	// QuickReply has its own approach to handle displaying PopUps..
	@Override
	protected void showPopupsResume() {
		
	}
	
	
	/**
	 * Reacts only when the user set a schedule while the composer is visible; it records on the
	 * QuickReply parent whether the small scheduled tutorial should show and asks the host to show
	 * it if so, and the null check skips all of this when no QuickReply parent is returned.
	 */
	@Override
	public void onScheduledSet(boolean set, boolean userDriven) {
		super.onScheduledSet(set, userDriven);
		if(userDriven && set && isComposerVisible()) {
			QuickReply parent = Utils.as(QuickReply.class, getHolaActivity());
			if(parent != null) {
				parent.popUpClockSmallVisible = Guide.isScheduledTutorialSmallVisible(parent);
				if(parent.popUpClockSmallVisible) {
					mCallback.onScheduledTutorialRequested();
				}
			}
		}
	}
	
	/**
	 * Shows the extras keyboard only after the IME reports it is shown, whether newly or already;
	 * the ResultReceiver has no handler of its own, so the work is posted to the fragment's
	 * handler, with no delay if the keyboard is already visible and 500 ms otherwise.
	 */
	@Override
	public void showExtrasKeyboard() {
		if(composer.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(composer, 
					InputMethodManager.SHOW_IMPLICIT, 
					new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if(resultCode == InputMethodManager.RESULT_SHOWN || 
									resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
								handler.postDelayed(new Runnable() {
									public void run() {
										// The fragment may have been detached during the delay,
										// and a second request must not add the extras keyboard
										// twice.
										if(isAdded() && !mExtrasKeyboard.isAdded()) {
											mExtrasKeyboard.show(getChildFragmentManager(), "talvaren:extraskeyboard");											
											onExtrasKeyboardDisplayed();
										}
									}
								}, mExtrasKeyboard.isKeyBoardVisible() ? 0 : 500);
							}
						}
					});
		}
	}

	/**
	 * Any failure of the cast is rethrown as IllegalArgumentException, so a host activity without
	 * QuickReplyCalls fails at attach time.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (QuickReplyCalls) activity;
		} catch(Exception e) {
			throw new IllegalArgumentException("Activity must implement QuickReplyCalls interface");
		}
	}
	
	public QuickReplyMessage getMessage() {
		return incomeMessage;
	}
	
	/**
	 * The handler and the message are set, and a null message rejected, before super.onCreate
	 * runs, so both exist by the time the base class does its own setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mHandler = new QuickASyncHandler(getContentResolver());
		
		Bundle arguments = getArguments();
		incomeMessage = arguments.getParcelable(ARG_MESSAGE_TO_DISPLAY);
		
		if(incomeMessage == null) {
			throw new NullPointerException("QuickReply got null message");
		}
		
		super.onCreate(savedInstanceState);
        UNIQUE_FRAGMENT_ID = incomeMessage.toUniqueHash();// We need to make the id unique
	}

	/**
	 * bindReplyBar must run before the host is told the bar is ready; every child view gets this
	 * fragment as its touch listener, and the body scrolls inside its own view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_quickreply_singlemessage, container, false);
		
		bindReplyBar(v);
		mCallback.onQuickReplyBarReady();
		
		quickreply_contact_picture =  (HOLAAvatar) v.findViewById(R.id.quickreply_contact_picture);
		quickreply_contact_picture.setOnTouchListener(this);
		
		display_name = (TextView) v.findViewById(R.id.quickreply_address);
		display_name.setOnTouchListener(this);
		
		date = (TextView) v.findViewById(R.id.quickreply_date);
		date.setOnTouchListener(this);
		
		incoming_body = (TextView) v.findViewById(R.id.quickreply_body);
		incoming_body.setOnTouchListener(this);
		incoming_body.setMovementMethod(new ScrollingMovementMethod());
		incoming_body.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		ok = (Button) v.findViewById(R.id.quickreply_ok_button);
		ok.setOnTouchListener(this);
		
		quickreply_more = (ImageButton) v.findViewById(R.id.quickreply_more);
		quickreply_more.setOnTouchListener(this);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onStop, so refreshes only arrive while the
		// fragment is in the foreground.
		RegisteredNumbersCache.getInstance().addOnRegisteredChangedListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		RegisteredNumbersCache.getInstance().removeOnRegisteredChangedListener(this);
	}

	/**
	 * Three cases: an address equal to the app name gets the launcher icon and that name; a known
	 * contact gets its name, or the address if the name is empty, plus a thumbnail sized to the
	 * measured view (ic_contact if there is none) and a registered badge; an unknown address shows
	 * the address and leaves the picture as it was.
	 */
	private void updateAvatarImage() {
		String displayName = "";
		// Messages sent under the app's own name get the app icon
		if(getActivity().getString(R.string.app_name).equals(incomeMessage.getAddress())) {
			quickreply_contact_picture.setImageResource(R.drawable.ic_launcher);
			displayName = getActivity().getString(R.string.app_name);
		} else {
			// Fill in the View with content from message
			ContentResolver cr = getActivity().getContentResolver();
			PhoneContact contact = ContactUtils.addressToContact(cr, incomeMessage.getAddress());
			if(contact != null) {
				displayName = contact.getDisplayName();
				if(TextUtils.isEmpty(displayName)) {
					displayName = incomeMessage.getAddress();
				}
				Drawable d;
				int h = quickreply_contact_picture.getMeasuredHeight();
				int w = quickreply_contact_picture.getMeasuredWidth();
				Bitmap b = ContactUtils.getContactThumbnail(contact.getContact().getContactID(), cr, w, h);
				if(b != null)
					d = new BitmapDrawable(getResources(), b);
				else
					d = getResources().getDrawable(R.drawable.ic_contact);
				
				quickreply_contact_picture.setRegistered(contact.isRegisteredNumber());
				quickreply_contact_picture.setImageDrawable(d);
			} else {
				displayName = incomeMessage.getAddress();
			}
		}
		
		display_name.setText(displayName);
	}

	/**
	 * Fills the views on every start and picks the mode from the message type: a PinMessage gets
	 * the OK button, any other message gets the reply bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateAvatarImage();
		// Display the details
		date.setText(MessagingUtils.formatTimeStampString(getActivity(), incomeMessage.getDate(), true));
		SmileyParser parser = SmileyParser.getInstance();
		incoming_body.setText(parser.addSmileySpans(incomeMessage.getBody()));
		if(incomeMessage instanceof PinMessage) {
			PinMessage pinMsg = (PinMessage) incomeMessage;
			setupOKbutton(pinMsg);
		} else {
			setupReplyBar();
		}
	}

	/**
	 * OK mode hides the reply bar and the more button; tapping OK opens pin activation and
	 * dismisses the message with false, the same flag a successful send uses, whereas confirmed
	 * delete passes true.
	 */
	private void setupOKbutton(PinMessage pinMsg) {
		ok.setVisibility(View.VISIBLE);
		
		replyBar.setVisibility(View.GONE);
		quickreply_more.setVisibility(View.GONE);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigate user to Pin Activation
				Open.startPinActivation(getActivity());
				mCallback.onDismissMessage(incomeMessage, false);
			}
		});
	}

	/**
	 * The menu is registered only around showContextMenu, so a long press on the more button never
	 * opens it.
	 */
	private void setupReplyBar() {
		replyBar.setVisibility(View.VISIBLE);
		ok.setVisibility(View.GONE);
		
		quickreply_more.setVisibility(View.VISIBLE);
		quickreply_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerForContextMenu(quickreply_more);
				v.showContextMenu();
				unregisterForContextMenu(quickreply_more);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.message);
		
		// Call is offered only for an address that HolaUtils accepts as a valid number.
		if(HolaUtils.isValidNumber(incomeMessage.getAddress()))
			menu.add(UNIQUE_FRAGMENT_ID, ID_CALL, 0, R.string.call);
		
		menu.add(UNIQUE_FRAGMENT_ID, ID_CONVERSATION, 0, R.string.open_conversation);
		menu.add(UNIQUE_FRAGMENT_ID, ID_DELETE, 0, R.string.delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	
		// Context-item selections also reach other fragments, so items from another group, or any
		// item once this fragment is detached, go to the base class.
		if(item.getGroupId() != UNIQUE_FRAGMENT_ID || !isAdded()) {
			return super.onContextItemSelected(item);
		}
		
		switch(item.getItemId()) {
			case ID_CALL:
				// The message is marked read before dialing away from the popup.
				markThisAsRead();
				Open.nativeDial(getActivity(), incomeMessage.getAddress());
				break;
			case ID_CONVERSATION:
				HolaTrack.trackUiEvent(getActivity().getApplicationContext(), "open conversation");
				Open.startConversation(getActivity(), incomeMessage.getAddress());
				break;
			case ID_DELETE:
				// Delete needs confirmation; only Yes tracks the event and dismisses the message
				// with true, and No just closes the dialog.
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.delete_sms_comfirmation)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							HolaTrack.trackUiEvent(getActivity().getApplicationContext(), "delete", "delete message");
							mCallback.onDismissMessage(incomeMessage, true);
						}
					})
					.setNegativeButton(R.string.no, null)
					.create();
				
				dialog.show();
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * A sent reply closes this message, but only if the fragment is still attached to its host.
	 */
	@Override
	public void onMessageSentSuccessfully(int method, boolean createAddr) {
		super.onMessageSentSuccessfully(method, createAddr);
		if(isAdded()) {
			mCallback.onDismissMessage(incomeMessage, false);
		}
	}
	
	/**
	 * Forwards only unread messages, so repeated sends or calls report the read state at most once
	 * while isRead stays true.
	 */
	public void markThisAsRead() {
		if(!incomeMessage.isRead()) {
			mCallback.onReadMessage(incomeMessage);			
		}
	}
	
	@Override
	public void onSendingButtonClicked() {
		super.onSendingButtonClicked();
		markThisAsRead();
	}
	
	@Override
	protected List<String> getNumbers() {
		List<String> list = new ArrayList<String>();
		list.add(incomeMessage.getAddress());
		return list;
	}
	
	/**
	 * Tracking happens only for user-driven changes; the invite case opens a dialog and breaks
	 * without touching mMethodSelected, so the previous method stays selected.
	 */
	@Override
	protected void onSendMethodChanged(int method, boolean userDriven) {
		super.onSendMethodChanged(method, userDriven);
        if(userDriven) {
        	trackUiMethodChanged(method);
        }
        
        switch (method) {
	        case R.string.invite_to_hola:
	        	if(Utils.isOnline(getActivity())) {
	        		// Show the invitation dialog, reusing an existing one
	        		InvitationDialog dlg = (InvitationDialog) getFragmentManager().findFragmentByTag(FM_TAG_INVITE);
	        		if(dlg == null) dlg = InvitationDialog.newInstance(incomeMessage.getAddress());
	        		else if(dlg.isAdded()) dlg.dismiss();
	        		dlg.show(getFragmentManager(), FM_TAG_INVITE);
				} else {
					HolaUtils.dialogNetworkprompt(getActivity()).show();
				}
	        	break;
	        // This case has no break: after clearing any schedule and telling the user, it goes on
	        // into default and selects the method.
	        case 1:
	        	// The scheduledSet cannot be if user has selected HOLA
	        	if(mMessenger.isScheduledSet) {
	        		AlertDialog dialog = new AlertDialog.Builder(getActivity())
        				.setMessage(R.string.scheduled_unscheduled_more)
        				.setPositiveButton(R.string.ok, null)
        				.create();
	        		dialog.show();
	        		mMessenger.setScheduledSet(false, false);
	        	}
	        default:
	        	// We change it to what the user gave us.
	        	int old = mMethodSelected;
	        	mMethodSelected = method;
	        	
	        	// If the user selected a method.. Remember it.
	        	if(userDriven) {
	        		userSelectedSendingMethod = method;
	        	}
	        	// Receives both the old and the new method so the base class can compare them.
	        	showTutorialUserOffline(old, method);
        }
	}
	
	@Override
	protected void showMethodSelectionPopup(Context context, int selectedMethod) {
		boolean enabled = RegisteredNumbersCache.getInstance().isRegistered(getNumbers());
		List<SendingMethod> l = SendingMethod.newSendingMethodList(getActivity(), true, enabled, true);
		AnchoredListPopup popup = new AnchoredListPopup(getActivity(), sendMethodButton, R.layout.popup_anchored_list_item, l);
		popup.setOnItemSelectedListener(new AnchoredListPopup.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AnchoredListPopup menuPopup, SendingMethod itemSelected, int id) {
				menuPopup.dismiss();
				onSendMethodChanged(id, true /* tracking */);
			}
		});
		
		popup.show();
	}

	/**
	 * Posted through mHandler, so the avatar is redrawn on the thread that created it in onCreate;
	 * by then the fragment may be detached, hence the isAdded check.
	 */
	@Override
	public void onRegisteredNumbersModified() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isAdded()) {
					updateAvatarImage();
				}
			}
		});
	}
	
	@Override
	protected void handleUnhandledTutorials(int methodSelected) {
		// Skipped when no host has been attached yet.
		if(mCallback != null) {
			mCallback.handleUnhandledTutorials(methodSelected);
		}
	}
	
	/**
	 * Overrides nothing; this fragment only calls post on it.
	 */
	private static class QuickASyncHandler extends AsyncQueryHandler {

		public QuickASyncHandler(ContentResolver cr) {
			super(cr);
		}
		
	}
	
}
