/*
 * Composes a new message by adding recipient entry to the reply bar: a text field with
 * autocomplete, a contact-picker button and a layout of recipient bubbles. Recipients live in the
 * host activity's recipient list, reached through mConvCallback, which onAttach requires. Each
 * add, remove or edit goes through that list and is followed by updateAutoComplete, which
 * refreshes the suggestions, the bubbles and the sending method for the current numbers. A typed
 * number is committed by appendRecipient on Enter, the IME next action, focus loss or the send
 * button. A pending select-contacts tutorial takes priority over the base class tutorials, and a
 * successful send finishes the host activity.
 */
package com.talvaren.client.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.conversation.DiskConversation;
import com.talvaren.client.data.ContactsManager;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.Contact;
import com.talvaren.client.entity.PhoneContact;
import com.talvaren.client.entity.SendingMethod;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.guide.PopUpHolderInterface;
import com.talvaren.client.guide.TutorialPopup;
import com.talvaren.client.ui.activity.ConversationScreenCallbacks;
import com.talvaren.client.ui.adapter.AutoCompleteAdapter;
import com.talvaren.client.util.AnchoredListPopup;
import com.talvaren.client.util.BubbleReceivers;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.RecipientList;
import com.talvaren.client.util.Utils;
import com.talvaren.client.widget.CustomAutoCompleteTextView;
import com.talvaren.client.widget.FlowLayout;

import java.util.List;

/**
 * Fragment for composing a new message. Shows bubbles while selecting receivers.
 */
public class NewMessageFragment extends ReplyBarFragment implements PopUpHolderInterface, ContactsManager.ContactChangeListener
{
	/**
	 * Opens the contact picker when clicked, and is the anchor the contact tutorial popup is shown
	 * against.
	 */
	private ImageButton selectRecipients;
	static final private String TAG = "NewMessageFragment";
	
	/**
	 * Read from Guide in onCreate and cleared only when the user dismisses the SELECT_CONTACTS
	 * popup; while true, showPopupsResume shows this popup instead of the base class tutorials.
	 */
	private boolean popUpContactVisible = false;
	/**
	 * The contact whose bubble last opened a context menu, read by onContextItemSelected; it is
	 * null when the pressed view carried no contact.
	 */
	private PhoneContact selectedPhoneContact;
	private TutorialPopup popUpContact;
	private BubbleReceivers bubbleRecipients;
	
	/**
	 * The field where a number is typed by hand; it also shows autocomplete suggestions with add,
	 * select and delete actions.
	 */
	private CustomAutoCompleteTextView recipientList;
	private FlowLayout recipientsLayout;
	/**
	 * The host activity, cast in onAttach; it owns the recipient list and the addresses, so
	 * methods that use it only work after attach.
	 */
	public ConversationScreenCallbacks mConvCallback;
	
	@Override
	public boolean shouldHideEditor() 
	{
		// The message editor is always shown on this screen.
		return false;
	}
	
	@Override
	protected boolean hasSupportForContactStatus() 
	{
		return true;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

        try 
        {
            // A host that does not implement the callbacks fails here at attach, with its own name
            // in the message.
            mConvCallback = (ConversationScreenCallbacks) activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString()
                    + " must implement ConversationScreenCallbacks");
        }
	}
	
	@Override
	protected Uri getDisplayingUri() 
	{
		// Returns the URI of the first disk conversation, or null when the container holds none.
		List<DiskConversation> conversations = mConvCallback.getConversationContainer().getDiskConversations();
		if ((conversations != null) && (!conversations.isEmpty()))
		{
			return conversations.get(0).getConversationURI();
		}
		else
		{
			return null;
		}
	}
	
	public static SherlockFragment newInstance() 
	{
        SherlockFragment f = new NewMessageFragment();
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_conversation_newmessage, container, false);
		// The base class binds the composer and the send controls from this layout.
		bindReplyBar(view);
		
		recipientList   = (CustomAutoCompleteTextView) view.findViewById(R.id.conversation_et_to);
		// Touch events on these views go to the fragment's own touch listener.
		recipientList.setOnTouchListener(this);

		selectRecipients = (ImageButton) view.findViewById(R.id.conversation_ib_selectRecipients);
		selectRecipients.setOnTouchListener(this);
		
		recipientsLayout = (FlowLayout) view.findViewById(R.id.conversation_recipientsLayout);
		
		view.findViewById(R.id.conversation_scrollview).setOnTouchListener(this);
		recipientsLayout.setOnTouchListener(this);
		
		// Every long press on the layout reaches onCreateContextMenu, which keeps only bubble
		// views.
		registerForContextMenu(recipientsLayout);
		
		return view;
	}
	
	@Override
	protected void dismissAllTutorialPopups(boolean actionUser)
	{
		if ((popUpContact != null) && (popUpContact.isShowing()))
		{
			// This fragment's popup is dismissed before the base class dismisses its own.
			popUpContact.dismiss(actionUser);
		}
		super.dismissAllTutorialPopups(actionUser);
	}
	
	@Override
	protected void showPopupsResume()
	{
		if (popUpContactVisible)
		{
			// The composer stays disabled while the contact tutorial is pending.
			// showContactSelectPopup re-enables it after 500 ms while the fragment still has its
			// view, even if the popup is no longer flagged visible.
			setComposerEnabled(false);
			
			getView().postDelayed(new Runnable() 
			{
	            @Override
	            public void run() 
	            {
	            	View root = getView();
	            	// The fragment may have been detached or lost its view during the delay, so
	            	// the popup is shown only if both are still present.
	            	if (isAdded() && (root != null))
	            	{
	            		showContactSelectPopup(root);
	            	}
	            }
	        }, 500);
		}
		else
		{
			// Base tutorials run only when the contact tutorial is not pending and the base class
			// allows tutorials.
			if (super.allowTutorials())
			{
				super.showPopupsResume();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Needs recipientsLayout from onCreateView, and must exist before updateLayout or any
		// updateAutoComplete call below.
		bubbleRecipients = new BubbleReceivers(this, recipientsLayout);
		
		/*
		 * Prefill the composer with text passed in the arguments.
		 */
		Bundle b = getArguments();
		
		if (b != null) 
		{
			if (b.containsKey(Intent.EXTRA_TEXT)) 
			{
				String message = b.getString(Intent.EXTRA_TEXT);
				
				// A null or empty text leaves the composer as it is.
				if (!TextUtils.isEmpty(message)) 
				{
					// Display it
					composer.setText(message);
					composer.requestFocus();
				}
			}
		}
		
		// Numbers the activity already holds become the starting addresses, and the bubbles are
		// drawn for them.
		setStartingAddresses(getNumbers());
		bubbleRecipients.updateLayout();
		
		/*
		 * Initiate listeners
		 */
		initListeners();
	}
	
	@Override 
	public void onSendingButtonClicked()
	{
		// A number still sitting in the field is made a recipient before the base class handles
		// the send.
		appendRecipient();
		super.onSendingButtonClicked();
	}
	
	@Override 
	public boolean onSendingButtonLongPressed()
	{
		appendRecipient();
		// The typed number is committed, but the long press is reported as not handled.
		return false;
	}
	
	@Override 
	public void onStart() 
	{
		super.onStart();
	}
	
	void initListeners()
	{
		/*
		 * We need to add a listener for the selectRecipient button.
		 */
		selectRecipients.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Guide.achievementSelectContacts(getSherlockActivity());
				// The picker is given the current recipient list.
				Open.contactActivitySelect(getActivity(), NewMessageFragment.this, mConvCallback.getRecipientList());
				
			}
		});
		
		/*
		 * Autocomplete initiate
		 */
		recipientList.setAutoCompletedItemClickListener(new AutoCompleteAdapter.OnAutoCompletedItemClickListener()
		{
			
			public void onItemAddClick(PhoneContact item)
			{
				addRecipient(item);				
			}

			public void onTextItemClick(PhoneContact item)
			{
				// Tapping a suggestion's text completes the field with it instead of adding it as
				// a recipient.
				recipientList.requestCompletionFor(item);
			}
			
			public void onDeleteItemClick(PhoneContact item)
			{
				removeRecipient(item);
			}
		});
		

		recipientList.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) 
			{
				boolean used = false;
				// The next action commits the number but leaves used false, so the action is not
				// consumed.
				if (actionId == EditorInfo.IME_ACTION_NEXT) 
				{
					
					appendRecipient();
					
				}
				else
				{
					// An Enter key event commits the number and is consumed.
					if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
					{
						appendRecipient();
						used = true;
					}
				}
				return used;
			}
		});
		
		recipientList.setOnKeyListener(new View.OnKeyListener() 
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
				{
					// Enter is consumed whenever the field had text, even an invalid number,
					// because appendRecipient returns false only for an empty field.
					return appendRecipient();
				}
				return false;
			}
		});
		
		recipientList.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					// Leaving the field commits whatever was typed into it.
					appendRecipient();
				}
			}
		});
	}
	
	/**
	 * Adds to the activity's list, then refreshes suggestions, bubbles and sending method.
	 */
	private void addRecipient(PhoneContact item)
	{
		mConvCallback.getRecipientList().add(item);
		updateAutoComplete();
	}
	
	/**
	 * Returns true when the field had text, valid or not, and false when it was empty; an invalid
	 * number only produces a toast and a refresh of the suggestion list.
	 */
	private boolean appendRecipient()
	{
		boolean notEmpty = true;
		
		/*
		 * Obtain manual written recipient and if it is a valid number, add it as recipient. Otherwise, show a toast.
		 * 
		 */
		String phone = recipientList.getText().toString();
		if(!TextUtils.isEmpty(phone))
		{
			if(MessagingUtils.isSMSValidNumber(phone))
			{
				Contact contact = ContactsManager.getInstance(getActivity()).getContact(phone);
				// The looked-up contact is paired with the number exactly as typed.
				PhoneContact phoneTmp = new PhoneContact(contact, phone);
				addRecipient(phoneTmp);
			}
			else
			{
				Toast.makeText(getActivity(), R.string.invalid_recipient, Toast.LENGTH_LONG).show();
				recipientList.updateListItems();
			}
		}
		else
		{
			notEmpty = false;
		}
		
		return notEmpty;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null)
		{
			switch (requestCode) 
			{
				case 0:
					// A successful result with request code 0 replaces the whole recipient list
					// with the parcelable stored under the contacts_map key; null data is ignored.
					if (resultCode == Activity.RESULT_OK)
					{
						mConvCallback.replaceRecipientList((RecipientList) data.getParcelableExtra("com.talvaren.client.contacts_map"));
						// The refresh is skipped when the replacement list is null.
						if(mConvCallback.getRecipientList() != null)
						{
							updateAutoComplete();
						}
					}
					break;
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Bubble views are recognised by an id equal to the recipient_box drawable resource; other
		// views get no menu.
		if(R.drawable.recipient_box == v.getId())
		{
			// Cleared first so a bubble without a contact cannot leave a stale selection for
			// onContextItemSelected.
			selectedPhoneContact = null;
			
			PhoneContact pc = (PhoneContact) v.getTag();
			
			if(pc != null)
			{
				getSherlockActivity().getMenuInflater().inflate(R.menu.bubble_menu, menu);
				menu.setHeaderTitle(pc.getLabeledString());
				selectedPhoneContact = pc;
			}
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) 
	{
		// Edit and delete are handled here and return true; any other item goes to the base class.
		boolean result = true;
		
		switch (item.getItemId()) 
		{
		case R.id.cm_edit_phone:
			showEditPhone(selectedPhoneContact);
			break;
			
		case R.id.cm_delete:
			removeRecipient(selectedPhoneContact);
			break;
			
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}
	
	private void removeRecipient(PhoneContact pc)
	{
		if(pc != null)
		{
			// The recipient is removed by its phone number, and nothing happens for a null
			// contact.
			mConvCallback.getRecipientList().removeNumber(pc.getPhoneNumber());
			updateAutoComplete();
		}
	}
	
	private void showEditPhone(PhoneContact pc)
	{
		if(pc != null)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.edit);

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_edittext, null, false);
			// The original number is kept so the OK handler can compare the edit against it.
			final String numberBefore = new String(pc.getPhoneNumber());
			
			final EditText input = (EditText) view.findViewById(R.id.dialog_edittext);		
			input.setText(pc.getPhoneNumber());
			Utils.forceNumbersOnly(input);
			Utils.fixSelection(input);
			
			alert.setView(view);

			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String numberAfter = input.getText().toString();
					
					// PhoneNumberUtils.compare ignores formatting, so changing "555-1234" to
					// "5551234" counts as no change and leaves the list as it is.
					if (!PhoneNumberUtils.compare(numberBefore, numberAfter))
					{
						if(MessagingUtils.isSMSValidNumber(numberAfter))
						{
							// The old number is removed before the new one is added from its
							// address; an invalid new number only shows a toast.
							mConvCallback.getRecipientList().removeNumber(numberBefore);
							mConvCallback.getRecipientList().addContactfromAddress(getActivity(),numberAfter);
							updateAutoComplete();
						}
						else
						{
							Toast.makeText(getActivity(), R.string.invalid_recipient, Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Canceled.
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Must run after every change to the recipient list so suggestions, bubbles and the
	 * registration-based sending method stay in step with getNumbers().
	 */
	public void updateAutoComplete()
	{
		recipientList.updateListItems();
		bubbleRecipients.updateLayout();
		changeSendingMethodByRegistration(getNumbers());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(false);
		
		// The change-method tutorial flag is read only when the contact tutorial is not pending,
		// so the contact tutorial always comes first.
		popUpContactVisible = Guide.isSelectContactsTutorialVisible(getHolaActivity());
		if(!popUpContactVisible)
		{
			popUpSendVisible = Guide.isChangeMethodTutorialVisible(getHolaActivity());
		}
		
		getSherlockActivity().getSupportActionBar().setTitle(R.string.new_sms);
	}
	
	@Override
	public List<String> getNumbers()
	{
		// The numbers are the host activity's addresses.
		return mConvCallback.getAddresses();
	}
	
	@Override
	public void onMessageSentSuccessfully(int sendingMethodChosen, boolean isScheduled)
	{
		super.onMessageSentSuccessfully(sendingMethodChosen, isScheduled);
		
		// After the base class records the success, the host activity is closed.
		getHolaActivity().finish();
	}
	
	@Override
	protected void onSendMethodChanged(int method, boolean userDrivenAction)
	{
		super.onSendMethodChanged(method, userDrivenAction);
		// Only user-driven changes are tracked and stored as userSelectedSendingMethod, while
		// mMethodSelected follows every change.
		if(userDrivenAction)
		{
			trackUiMethodChanged(method);
		}
		switch (method) 
		{
			case SendingMethod.METHOD_SIM:
				// Choosing SIM while a schedule is set shows a notice and clears the schedule.
				if(mMessenger.isScheduledSet)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).
							setMessage(R.string.scheduled_unscheduled_more).
							setPositiveButton(R.string.ok, null).create();
					alertDialog.show();
					mMessenger.setScheduledSet(false, false);
				}
				break;
				
			default:
				break;
		}
		// The previous method is captured before it is overwritten, because
		// showTutorialUserOffline needs both old and new.
		int oldMethod = mMethodSelected;
		if(userDrivenAction)
		{
			userSelectedSendingMethod = method;
		}
		mMethodSelected = method;
		
		showTutorialUserOffline(oldMethod, method);
	}
	
	@Override
	protected void showMethodSelectionPopup(Context context, int method)
	{
		// Nothing is shown once the fragment is detached, since the popup needs the activity.
		if(isAdded())
		{
			// Whether the registration cache reports the current numbers as registered decides
			// which methods the list offers.
			boolean hasSupport = RegisteredNumbersCache.getInstance().isRegistered(getNumbers());
			AnchoredListPopup popUpSelectSendingMethod = new AnchoredListPopup(getActivity(), sendMethodButton, 
					R.layout.popup_anchored_list_item, SendingMethod.newSendingMethodList(getActivity(), false, hasSupport, true));
			
			popUpSelectSendingMethod.setOnItemSelectedListener(new AnchoredListPopup.OnItemSelectedListener() 
			{
				public void onItemSelected(AnchoredListPopup popup, SendingMethod selectedItem, int method) 
				{
					popup.dismiss();
					// A choice made in this popup always counts as user-driven.
					onSendMethodChanged(method, true);
				}
			});

			popUpSelectSendingMethod.show();
		}
	}
	
	void showContactSelectPopup(View root)
	{
		// The popup is shown only while still pending, but the composer is re-enabled either way.
		if (popUpContactVisible)
		{
			if (popUpContact == null)
			{
				popUpContact = TutorialPopup.newInstance(getActivity(), TutorialPopup.PopupTypeIdentifier.SELECT_CONTACTS);
				// The dismiss listener lets onUserDismissed clear popUpContactVisible.
				popUpContact.setOnUserDismissListener(this);
			}
			if (!popUpContact.isShowing())
			{
				popUpContact.showAtBottom(getHolaActivity(), root, selectRecipients, Paint.Align.RIGHT);
			}
		}
		setComposerEnabled(true);
	}
	
	/**
	 * Returns SELECT_CONTACTS when this fragment's popup was showing and has been dismissed,
	 * otherwise whatever the base class returns.
	 */
	public Integer onPopUpDismissRequested(boolean actionUser)
	{
		Integer result = null;
		if ((popUpContact != null) && (popUpContact.isShowing()))
		{
			popUpContact.dismiss(actionUser);
			result = TutorialPopup.PopupTypeIdentifier.SELECT_CONTACTS;
		}
		else
		{
			result = super.onPopUpDismissRequested(actionUser);
		}
		return result;
	}
	
	@Override
	public void onUserDismissed(int popupType)
	{
		switch (popupType)
		{
			case TutorialPopup.PopupTypeIdentifier.SELECT_CONTACTS:
				// Clearing the flag ends the contact tutorial's priority in showPopupsResume.
				popUpContactVisible = false;
				break;
		}
		super.onUserDismissed(popupType);
	}

	public void onContactCacheUpdated()
	{
		// A change in the contacts cache can change labels and registration, so the full refresh
		// runs.
		updateAutoComplete();
	}
	
	@Override
	protected void lastSeenChanged()
	{
		// Only the bubbles show last-seen state, so only they are redrawn.
		bubbleRecipients.updateLayout();
	}
}
