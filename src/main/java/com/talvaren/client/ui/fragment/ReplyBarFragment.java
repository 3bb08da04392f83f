/*
 * Provides the shared reply bar for conversation screens: it binds the composer views, chooses and
 * displays a sending method, hands sends to the app's Messenger helper and reacts to its
 * callbacks, and saves, loads and deletes SMS drafts. A call order is required. onAttach binds to
 * MqttService, onCreate builds the Messenger and picks the first method, and onActivityCreated
 * records the starting recipients. A subclass must call bindReplyBar once its view exists, before
 * onStart wires the listeners; onResume then refreshes labels and tutorials. mMethodSelected,
 * userSelectedSendingMethod, mPreviousDraft and the popUp*Visible flags are shared across these
 * stages.
 */
package com.talvaren.client.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvaren.client.App;
import com.talvaren.client.ErrorItem;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.mqtt.MqttService;
import com.talvaren.client.connect.mqtt.MqttValues;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.entity.SendingMethod;
import com.talvaren.client.entity.ShortMessage;
import com.talvaren.client.guide.Guide;
import com.talvaren.client.guide.PopUpHolderInterface;
import com.talvaren.client.guide.TutorialPopup;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.activity.SyncStateCallbacks;
import com.talvaren.client.ui.dialog.ExtrasKeyboardDialog;
import com.talvaren.client.ui.dialog.ProgressDialogFragment;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Messenger;
import com.talvaren.client.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public abstract class ReplyBarFragment extends HolaFragment implements
		Messenger.OnMessagerCallback, View.OnTouchListener,
		TutorialPopup.OnUserDismissListener, PopUpHolderInterface, SyncStateCallbacks {

	private static final String TAG = "ReplyBarFragment";

	protected static final String PREVIOUS_DRAFT = "prev_draft";
	protected static final String PREVIOUS_ADDRESS = "prev_address";

	protected static final String FM_TAG_EXTRASKEYBOARD = "talvaren:extraskeyboard";
	private static final String FM_TAG_SENDING = "talvaren:sending_dialog";

	/**
	 * Milliseconds that the send and schedule buttons stay disabled after a send starts, so
	 * repeated taps cannot queue duplicate sends.
	 */
	private static final long RESEND_THRESHOLD = 1000;

	private static final boolean DEBUG = false;

	/**
	 * Line counts for the composer when collapsed (unfocused and empty) and when expanded by
	 * fixEditorHeight.
	 */
	private static final int EDITOR_MIN_LINES = 1, EDITOR_MAX_LINES = 3;
	protected Messenger mMessenger;
	protected RelativeLayout replyBar; // the view
	protected TextView counter, balance;
	protected EditText composer;
	protected ImageView sendButton, scheduleButton, extrasButton,
			sendMethodButton;
	protected boolean isScheduleButtonVisible = false;
	/**
	 * Starts as METHOD_FREE but is overwritten by initMethodSelection in onCreate; every button
	 * image, hint and send call reads it.
	 */
	protected int mMethodSelected = SendingMethod.METHOD_FREE;
	/**
	 * Recipients captured once in onActivityCreated; the draft task compares the current
	 * recipients against them to decide whether a draft must move to another thread.
	 */
	private List<String> startingAddresses;
	/**
	 * The three popUp*Visible flags mean a tutorial is pending display; showReplyBarPopup shows at
	 * most one of them per call, in the order clock, send, switching.
	 */
	protected boolean popUpClockVisible = false;
	protected boolean popUpSendVisible = false;
	protected boolean popUpSwitchingVisible = false;
	/**
	 * Identifier of the pending auto-switch tutorial, or -1 when there is none.
	 */
	private int popUpSwitchingId = -1;
	private TutorialPopup popUpClock;
	private TutorialPopup popUpSend;
	private TutorialPopup popUpSwitching;
	protected ExtrasKeyboardDialog mExtrasKeyboard;
	/**
	 * Created when the fragment is constructed, so posted runnables run on that thread's looper.
	 */
	protected Handler handler = new Handler();
	/**
	 * Draft row already stored for this thread, or null; its presence decides between updating,
	 * deleting or inserting a draft.
	 */
	private ShortMessage mPreviousDraft;

	/**
	 * Set only while connected to MqttService; null before onServiceConnected and after a
	 * disconnect.
	 */
	android.os.Messenger mService = null;
	boolean mBound = false;

	/**
	 * Reply channel handed to the service on register and unregister; its handler holds the
	 * fragment weakly, so queued service messages do not keep a destroyed fragment alive.
	 */
	final android.os.Messenger mFeedbackMessenger = new android.os.Messenger(new IncomingHandler(this));

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service. We are communicating with the
			// service using a Messenger, so here we get a client-side
			// representation of that from the raw IBinder object.
			mService = new android.os.Messenger(service);
			// Registration tells the service where to send callbacks such as CALL_TRIGGER_ONLINE;
			// a RemoteException here is ignored, leaving the fragment bound but unregistered.
			try {
				// register this client with the service
				Message msg = Message.obtain(null, MqttValues.MqttMsgWhats.MSG__REGISTER_CLIENT);
				msg.replyTo = mFeedbackMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}
	};

	/**
	 * Requires bindReplyBar to have run; returns the composer's live Editable, so edits to it
	 * change the text field.
	 */
	public Editable getTypedText() {
		return this.composer.getText();
	}

	/**
	 * Supplied by subclasses; it is already called in onCreate, so it must answer before the view
	 * exists.
	 */
	protected abstract List<String> getNumbers();

	protected abstract void showMethodSelectionPopup(Context context,
			int selected_sending_method);

	protected boolean allowTutorials() {
		return true;
	}

	protected boolean allowDrafts() {
		return true;
	}

	protected boolean shouldHideEditor() {
		return true;
	}

	protected boolean allowComposerAutoExpanding() {
		return true;
	}

	protected boolean allowExtrasButton() {
		return true;
	}

	/**
	 * Forwards service messages to the fragment if it is still reachable; messages the fragment
	 * does not handle, or that arrive after it was collected, go to the default Handler behaviour.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ReplyBarFragment> mReference;

		IncomingHandler(ReplyBarFragment reference) {
			mReference = new WeakReference<ReplyBarFragment>(reference);
		}

		@Override
		public void handleMessage(Message msg) {
			boolean handled = false;
			ReplyBarFragment reference = mReference.get();
			if (reference != null) {
				handled = reference.handleMessage(msg);
			}
			if (!handled) {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Only CALL_TRIGGER_ONLINE is consumed. It counts as handled even when the fragment is
	 * detached, but lastSeenChanged runs only if the fragment is added and the subclass supports
	 * contact status.
	 */
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		if (msg != null) {
			msg.getData();
			switch (msg.what) {
			case MqttValues.MqttCallbacks.CALL_TRIGGER_ONLINE:
				// the number(s) last-seen time have changed
				handled = true;

				if (isAdded() && hasSupportForContactStatus()) {
					lastSeenChanged();
				}
				break;
			}
		}
		return handled;
	}

	protected boolean hasSupportForContactStatus() {
		return false;
	}

	protected boolean hasSupportForScheduling() {
		return false;
	}

	/**
	 * The button can only be shown when the subclass supports scheduling, whatever is requested;
	 * called before bindReplyBar it only records the flag and logs.
	 */
	protected void setScheduleButtonVisible(boolean visible) {
		isScheduleButtonVisible = hasSupportForScheduling() ? visible : false;
		if (scheduleButton != null) {
			if (isScheduleButtonVisible) {
				scheduleButton.setVisibility(View.VISIBLE);
			} else {
				scheduleButton.setVisibility(View.GONE);
			}
		} else {
			Logger.v(TAG, "cannot change visibility not yet initialized");
		}
	}

	protected void lastSeenChanged() {
	}

	/**
	 * Retaining the instance keeps the Messenger, draft and service binding across configuration
	 * changes; onAttach enforces it.
	 */
	public ReplyBarFragment() {
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A subclass that turns retention off fails here at attach time.
		if (!getRetainInstance()) {
			throw new IllegalStateException(
					"ReplyBarFragment's subclasses must retain their instance");
		}
		// The mBound check prevents a second bind when a retained instance reattaches to a new
		// activity without having been unbound.
		if (!mBound)
			doBindService(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mBound)
			doUnbindService();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN falls through into ACTION_OUTSIDE, so a press first dismisses a showing
		// tutorial and then closes the extras keyboard. The extras button is excluded because its
		// own click listener toggles the keyboard. Returning false leaves the touch to the view's
		// normal handling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onPopUpDismissRequested(true); // user interaction only
		case MotionEvent.ACTION_OUTSIDE:
			if (v != extrasButton)
				dismissExtrasKeyboard();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public Integer onPopUpDismissRequested(boolean userInteraction) {
		Integer dismissed = null;
		if (popUpSend != null && popUpSend.isShowing()) {
			dismissed = TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD;
			popUpSend.dismiss(userInteraction);
		} else if (popUpClock != null && popUpClock.isShowing()) {
			dismissed = TutorialPopup.PopupTypeIdentifier.SCHEDULED;
			popUpClock.dismiss(userInteraction);
		} else if (popUpSwitching != null && popUpSwitching.isShowing()) {
			dismissed = popUpSwitching.getTypeIdentifier();
			popUpSwitching.dismiss(userInteraction);
		}
		return dismissed;
	}

	public final boolean isComposerVisible() {
		return replyBar != null && replyBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessenger = new Messenger(this);
		/* Initialize preferred sending method */
		initMethodSelection();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setStartingAddresses(getNumbers());
	}

	protected Uri getDisplayingUri() {
		return null;
	}

	/**
	 * Takes the thread id from the last segment of the displayed URI, e.g. a URI ending in 42
	 * gives 42; a missing URI or a non-numeric segment yields -1 after logging the parse error.
	 */
	@Override
	public long getConversationIdForSaving() {
		long threadID = -1L;
		Uri uri = getDisplayingUri();
		if (uri != null) {
			try {
				String lastPath = uri.getLastPathSegment();
				threadID = Long.valueOf(lastPath);
			} catch (NumberFormatException ex) {
				Logger.log(ex, true);
			}
		}
		return threadID;
	}

	/**
	 * Called when instantiating the Fragment the first time based on users'
	 * default sending method and registered numbers
	 */
	protected void initMethodSelection() {
		// The user's first preferred method applies when the recipients are registered; otherwise
		// the second preferred method is used. The choice counts as a user selection only when it
		// is not METHOD_FREE and came from the first preference, so later recipient changes will
		// not override it.
		mMethodSelected = SendingMethod.getFirstSendingMethod(getActivity());
		boolean newRegisteredUser = false;
		if (!RegisteredNumbersCache.getInstance().isRegistered(getNumbers())) {
			mMethodSelected = SendingMethod.getSecondSendingMethod(getActivity());
			newRegisteredUser = true;
		}
		if (mMethodSelected != SendingMethod.METHOD_FREE && !newRegisteredUser) {
			userSelectedSendingMethod = mMethodSelected;
		}
	}

	/**
	 * -1 means the user has made no explicit choice and the method may follow the recipients; a
	 * value of 0 or more is kept by changeSendingMethodByRegistration.
	 */
	protected int userSelectedSendingMethod = -1;

	@Deprecated
	protected void changeSendingMethodByRecipientStatus(List<String> numbers) {
		// Without a user choice, the method becomes 2 when all given numbers are online and
		// registered, otherwise the second preferred method; a switch updates the button and may
		// queue a tutorial.
		final boolean is_recipient_select = userSelectedSendingMethod < 0;
		if (is_recipient_select) {
			final boolean freeEnabledNumbers = RegisteredNumbersCache
					.getInstance().isRegistered(numbers);
			final int recipientsStatus = MqttService.getOnlineFriends(
					App.getContext()).isOnline(numbers) && freeEnabledNumbers ? 2
					: SendingMethod.getSecondSendingMethod(App.getContext());

			if (mMethodSelected != recipientsStatus) {
				final int previousMethod = mMethodSelected;
				mMethodSelected = recipientsStatus;

				updateSendButton(mMethodSelected);

				showTutorialAutoSwitch(freeEnabledNumbers, previousMethod);
			}
		} else {
			if (mBound) {
				if (mConnection != null) {
					getActivity().unbindService(mConnection);
				}
				mBound = false;
			}
			updateSendButton(mMethodSelected);
		}
	}

	/**
	 * Recipients have changed!
	 * 
	 * @param numbers
	 */
	protected void changeSendingMethodByRegistration(List<String> numbers) {
		// Changes the method only in two cases: no user choice and registered recipients while not
		// on FREE, or currently FREE while the recipients are not registered. Examples: no choice,
		// registered, on HOLA gives FREE; user chose FREE, unregistered gives HOLA; user chose
		// SIM, currently FREE, unregistered gives SIM. In all other cases the method stays, and
		// the send button is refreshed either way.
		final boolean mIsMethodSelectedByUser = userSelectedSendingMethod >= 0;
		final boolean freeEnabledNumbers = RegisteredNumbersCache
				.getInstance().isRegistered(numbers);

		boolean needsModification = (!mIsMethodSelectedByUser
				&& freeEnabledNumbers && mMethodSelected != SendingMethod.METHOD_FREE)
				|| (mMethodSelected == SendingMethod.METHOD_FREE && !freeEnabledNumbers);

		if (needsModification) {
			if (freeEnabledNumbers) {
				if (!mIsMethodSelectedByUser) {
					mMethodSelected = SendingMethod.METHOD_FREE;
				} else {
					mMethodSelected = userSelectedSendingMethod;
				}
			} else {
				if (!mIsMethodSelectedByUser) {
					mMethodSelected = SendingMethod.METHOD_HOLA;
				} else {
					if (userSelectedSendingMethod != SendingMethod.METHOD_FREE) {
						mMethodSelected = userSelectedSendingMethod;
					} else {
						mMethodSelected = SendingMethod.METHOD_HOLA;
					}
				}
			}
		}
		updateSendButton(mMethodSelected);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A sending dialog restored with the retained fragment may outlive a Messenger task that
		// already finished, so it is closed here.
		ProgressDialogFragment mLoadingDialog = (ProgressDialogFragment) getFragmentManager()
				.findFragmentByTag(FM_TAG_SENDING);
		if (mLoadingDialog != null && !mMessenger.isMessengerRunning()) {
			// for some reason the messenger task completed without us knowing.
			mLoadingDialog.dismissAllowingStateLoss();
		}

		// dismissReplyBarForInvalid runs only when the subclass hides the editor; the refresh
		// happens when hiding is off, or when every recipient is valid and the bar is still
		// visible.
		if (!shouldHideEditor() || !dismissReplyBarForInvalid()) {
			// perform updates and popups, if needed.
			updateBalanceLabel();

			// Needs the views from bindReplyBar; this restores the expanded or collapsed state
			// after the fragment returns to the foreground.
			fixEditorHeight(composer.hasFocus());

			updateSendButton(mMethodSelected);

			counter.setText(MessagingUtils.countSMSCharsLeft(getHolaActivity(),
					composer.getText().toString()));

			updateScheduledButton(mMessenger.isScheduledSet);

			if (allowTutorials()) {
				showPopupsResume();
			}
		}
	}

	/**
	 * 
	 * @param isSet
	 */
	private void updateScheduledButton(boolean isSet) {
		// Swaps the icon and ties visibility to the scheduled state, so an unset schedule hides
		// the button until fixEditorHeight shows it again.
		if (isSet) {
			scheduleButton.setImageResource(R.drawable.btn_scheduled_on);
			setScheduleButtonVisible(true);
		} else {
			scheduleButton.setImageResource(R.drawable.btn_scheduled);
			setScheduleButtonVisible(false);
		}
	}

	/**
	 * In case any of the recipients is invalid dismiss the {@link #replyBar}.
	 * 
	 * @return True, for any case that the {@link #replyBar} was made
	 *         {@link View#GONE}, else False.
	 */
	private boolean dismissReplyBarForInvalid() {
		// Hides the bar as soon as one number fails validation and returns true. With all numbers
		// valid, or none at all, it returns true only if the bar was already GONE.
		boolean doChanged = true;
		for (String num : getNumbers()) {
			if (!HolaUtils.isValidNumber(num)) {
				replyBar.setVisibility(View.GONE);
				return doChanged; // true
			}
		}
		// no invalid reply bar!
		doChanged = replyBar.getVisibility() == View.GONE;
		return doChanged;
	}

	/**
	 * 
	 * @param methodSelected
	 */
	protected void updateSendButton(final int methodSelected) {
		// Works on a local copy, so an unknown value falls back to the HOLA images and hint
		// without changing mMethodSelected.
		int tmpMthodSelected = methodSelected;
		switch (tmpMthodSelected) {
		case SendingMethod.METHOD_HOLA:
			sendButton.setImageResource(R.drawable.btn_send_hola);
			break;
		case SendingMethod.METHOD_SIM:
			sendButton.setImageResource(R.drawable.btn_send_sim);
			break;
		case SendingMethod.METHOD_FREE:
			sendButton.setImageResource(R.drawable.btn_send_free);
			break;

		default: // this should never happen!
			Log.e(TAG, "Unknown selected method: " + tmpMthodSelected);

			sendButton.setImageResource(R.drawable.btn_send_hola);

			tmpMthodSelected = SendingMethod.METHOD_HOLA;
			break;
		}
		/* side effects */
		updateComposerHint(tmpMthodSelected);
		updateSendingMethodButton(tmpMthodSelected);
	}

	/**
	 * 
	 * @param methodSelected
	 */
	private void updateSendingMethodButton(int methodSelected) {
		// Uses the drawable of the SendingMethod built for the value, or the HOLA icon when none
		// can be built.
		int drawable;
		SendingMethod method = SendingMethod.newInstance(getActivity(),
				methodSelected);
		if (method != null) {
			drawable = method.drawable;
		} else {
			drawable = R.drawable.ic_sendvia_hola;
		}
		sendMethodButton.setImageResource(drawable);
	}

	/**
	 * 
	 * @param methodSelected
	 */
	protected void updateComposerHint(final int methodSelected) {
		// The editor counts as expanded only with auto-expanding enabled and focus in the
		// composer.
		boolean editorExpanded = allowComposerAutoExpanding()
				&& composer.hasFocus();
		boolean composerHasText = !TextUtils.isEmpty(composer.getText());
		switch (methodSelected) {
		case SendingMethod.METHOD_HOLA:
			// For HOLA the balance text serves as the hint, and the separate balance label is
			// shown only while the editor is expanded and empty.
			composer.setHint(balance.getText());
			if (editorExpanded && !composerHasText) {
				balance.setVisibility(View.VISIBLE);
			} else {
				balance.setVisibility(View.INVISIBLE);
			}
			break;
		case SendingMethod.METHOD_FREE:
			composer.setHint(R.string.send_free_message);
			balance.setVisibility(View.INVISIBLE);
			break;
		case SendingMethod.METHOD_SIM:
			composer.setHint(R.string.send_via_carrier);
			balance.setVisibility(View.INVISIBLE);
			break;
		default: // should never happen
			Log.e(TAG, "Unknown selected method: " + methodSelected);
			break;
		}
		// An expanded editor shows no hint at all, so the hints set above are visible only in the
		// collapsed state.
		if (editorExpanded) { // clear hint
			composer.setHint(null);
		}
	}

	int getCharset() {
		return Prefs.getSMSCharset(getHolaActivity());
	}

	/**
	 * 
	 * @param view
	 */
	public final void bindReplyBar(final View view) {

		// The passed view must contain the reply bar layout; it throws otherwise, and onStart
		// later throws if this method was never called.
		replyBar = (RelativeLayout) view.findViewById(R.id.replybar_main);

		if (replyBar == null) {
			throw new IllegalArgumentException(
					"The layout must include R.layout.reply_bar");
		}
		// Each child gets this fragment as its touch listener, so any press in the bar dismisses
		// tutorials and the extras keyboard through onTouch.
		replyBar.setOnTouchListener(this);

		composer = (EditText) view.findViewById(R.id.replybar_et_body);
		Uri uri = getDisplayingUri();
		// Loads the stored draft for the displayed thread synchronously and fills the composer
		// with it, also setting mPreviousDraft.
		if (allowDrafts() && uri != null) {
			composer.setText(setDraftFor(uri)); // draft!!
		}
		composer.setOnTouchListener(this);

		counter = (TextView) view.findViewById(R.id.replybar_tv_counter);
		counter.setOnTouchListener(this);
		counter.setText(MessagingUtils.countSMSCharsLeft(getHolaActivity(),
				""));

		balance = (TextView) view.findViewById(R.id.replybar_tv_balance);
		balance.setOnTouchListener(this);

		scheduleButton = (ImageView) view
				.findViewById(R.id.replybar_ib_schedule);
		scheduleButton.setOnTouchListener(this);
		setScheduleButtonVisible(false);

		sendButton = (ImageView) view.findViewById(R.id.replybar_ib_send);
		sendButton.setOnTouchListener(this);
		// Stays disabled until the text watcher installed in onStart sees text.
		sendButton.setEnabled(false); // statically disabled

		extrasButton = (ImageView) view.findViewById(R.id.replybar_add);
		if (!allowExtrasButton()) {
			extrasButton.setVisibility(View.GONE);
		} else {
			extrasButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isExtrasKeyboardVisible()) {
						dismissExtrasKeyboard();
					} else {
						showExtrasKeyboard();
					}
				}
			});
			extrasButton.setOnTouchListener(this);
		}

		sendMethodButton = (ImageView) view
				.findViewById(R.id.replybar_send_method);
		sendMethodButton.setOnTouchListener(this);
	}

	protected void onExtrasKeyboardDisplayed() {
		extrasButton.setImageResource(R.drawable.btn_smiley_composer_off);
	}

	protected void onExtrasKeyboardDismissed() {
		extrasButton.setImageResource(R.drawable.btn_smiley_composer);
	}

	/**
	 * @param hasFocus
	 */
	protected final void fixEditorHeight(boolean hasFocus) {
		// Expanded when focused or holding text: three lines, visible counter, and a schedule
		// button that follows the Messenger's scheduled state. The balance label shows only for
		// HOLA with an empty composer. Without auto-expanding, or when unfocused and empty, it
		// collapses to one line and hides the extras. The hint is refreshed last because it
		// depends on the new focus and text.
		final boolean composerHasText = !TextUtils.isEmpty(composer.getText());
		if (allowComposerAutoExpanding()) {
			if (hasFocus || composerHasText) {
				composer.setLines(EDITOR_MAX_LINES);
				counter.setVisibility(View.VISIBLE);
				if (composerHasText) {
					balance.setVisibility(View.INVISIBLE);
				} else {
					if (mMethodSelected == SendingMethod.METHOD_HOLA) {
						balance.setVisibility(View.VISIBLE);
					} else {
						balance.setVisibility(View.INVISIBLE);
					}
				}
				setScheduleButtonVisible(mMessenger.isScheduledSet);
			} else {
				composer.setLines(EDITOR_MIN_LINES);
				counter.setVisibility(View.INVISIBLE);
				balance.setVisibility(View.INVISIBLE);
				setScheduleButtonVisible(false);
			}
		} else {
			composer.setLines(EDITOR_MIN_LINES);
			counter.setVisibility(View.INVISIBLE);
			balance.setVisibility(View.INVISIBLE);
			setScheduleButtonVisible(false);
		}
		updateComposerHint(mMethodSelected);
	}

	private AlertDialog needsNetworkToSendDialog(final List<String> addresses,
			final String text, Long timestamp) {
		int positive_text, negative_text;
		DialogInterface.OnClickListener negative_listener = null, positive_listener;
		// A non-zero timestamp marks a scheduled send, which only offers settings or cancel. An
		// immediate send also offers resending through the carrier, using method value 1 and no
		// timestamp.
		if (timestamp != null && !timestamp.equals(0L)) {
			positive_text = R.string.settings;
			negative_text = R.string.cancel;
			positive_listener = getListenerOpenSettings();
		} else {
			positive_text = R.string.via_carrier;
			negative_text = R.string.settings;

			positive_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mMessenger.sendMessage(getHolaActivity(),
							1, getCharset(),
							addresses, text, false);
				}
			};

			negative_listener = getListenerOpenSettings();
		}
		return new AlertDialog.Builder(getHolaActivity())
				.setTitle(R.string.sms_not_sent)
				.setMessage(R.string.sms_not_sent_full)
				.setPositiveButton(positive_text, positive_listener)
				.setNegativeButton(negative_text, negative_listener).create();
	}

	private DialogInterface.OnClickListener getListenerOpenSettings() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				HolaUtils.openNetworkSettings(getHolaActivity());
			}
		};
	}

	@Override
	public final void onCorruptedBody(final int methodSelected,
			final int charsetSetting, final List<String> addresses,
			final String text, final Long timestamp) {
		// Asks before sending a body the chosen charset may not display; confirming sends again
		// with the same method, charset, recipients, text and timestamp, with the last argument
		// true where a normal send passes false.
		if (this.isAdded()) {
			AlertDialog alert = new AlertDialog.Builder(getHolaActivity())
					.setCancelable(true)
					.setMessage(getString(R.string.charset_display_problem))
					.setPositiveButton(R.string.send_anyway,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									mMessenger.sendMessage(getHolaActivity(),
											methodSelected, charsetSetting,
											addresses, text, timestamp, true);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			alert.show();
		}
	}

	@Override
	public void onMessageSentFailed(List<SoapFaultError> errors,
			List<String> addresses, String text, Long timestamp) {
		// Only the first reported fault is looked at, and nothing happens when detached or given
		// no faults.
		if (this.isAdded() && errors != null && !errors.isEmpty()) {
			SoapFaultError error = errors.get(0);
			// insufficient balance
			if (error.getErrorID() == 772) {
				// The first time, the guide's buy-credits screen opens; once that prompt has been
				// shown, a dialog appears instead.
				if (!Guide.hasPromptedForCreditsShown(getHolaActivity())) {
					Guide.openBuyCreditsHappy(getHolaActivity());
				} else {
					int positive_text, negative_text;
					DialogInterface.OnClickListener positive_listener, negative_listener;
					// A scheduled send, with a non-zero timestamp, can only buy or cancel; an
					// immediate one can resend via the carrier or open the buy page.
					if (timestamp != null && !timestamp.equals(0L)) {
						positive_text = R.string.buy;
						negative_text = R.string.cancel;
						positive_listener = getListenerOpenBuy();
						negative_listener = null;
					} else {
						positive_text = R.string.via_carrier;
						negative_text = R.string.buy;

						positive_listener = getListenerSendViaSim(addresses,
								text);

						negative_listener = getListenerOpenBuy();
					}
					AlertDialog alert = new AlertDialog.Builder(getHolaActivity())
							.setTitle(R.string.insufficient_balance)
							.setMessage(R.string.insufficient_balance_full)
							.setPositiveButton(positive_text, positive_listener)
							.setNegativeButton(negative_text, negative_listener)
							.create();
					alert.show();
				}
			} else {
				displayErrorsSafely(errors.get(0));
			}
		}
	}

	/**
	 * Resends the same recipients and text with method value 1, the current charset preference and
	 * no timestamp.
	 */
	private DialogInterface.OnClickListener getListenerSendViaSim(
			final List<String> addresses, final String text) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mMessenger.sendMessage(getHolaActivity(),
						1, getCharset(), addresses,
						text, false);
			}
		};
	}

	private DialogInterface.OnClickListener getListenerOpenBuy() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Open.visitBuyURL(getHolaActivity());
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// save draft if the SMS app is the default messenger
		if (allowDrafts() && MessagingUtils.isDefaultSmsAppNotifier(getActivity())) {
			insertOrUpdateDraft();
		}
	}

	@Override
	public void onScheduledSet(boolean isSet, boolean userDriven) {
		// userDriven separates a tap by the user from a programmatic change: only user actions
		// produce the toast and clear the pending clock tutorial.
		updateScheduledButton(isSet);
		if (userDriven) {
			if (Prefs.getToastPreference(getHolaActivity())) {
				int res = R.string.scheduled_set;
				if (!isSet) {
					res = R.string.scheduled_unset;
				}
				Toast.makeText(getHolaActivity(), res, Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (isSet && userDriven && allowTutorials()) {
			/* ignore the tutorial */
			popUpClockVisible = false;
			if (allowTutorials()) {
				showPopupsResume();
			}
		}
		final InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Setting a schedule moves focus to the composer and forces the soft keyboard open.
		// Clearing it drops focus and hides the keyboard 200 ms later, after the focus change has
		// been processed.
		if (isSet) {
			composer.requestFocus();
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else {
			composer.clearFocus();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					inputManager.hideSoftInputFromWindow(getActivity()
							.getWindow().getDecorView().getWindowToken(), 0);
				}
			}, 200);
		}
	}

	@Override
	public void onSendingStarted(int methodSelected, boolean isScheduled) {
		// HOLA and FREE sends show a progress dialog under FM_TAG_SENDING, which onSendingComplete
		// and onResume look up by that tag. A SIM send shows no dialog and clears the composer
		// right away.
		switch (methodSelected) {
		case SendingMethod.METHOD_HOLA:
		case SendingMethod.METHOD_FREE:
			// show loading dialog
			ProgressDialogFragment mLoadingDialog = ProgressDialogFragment
					.newInstance(
							null,
							getActivity().getString(
									isScheduled ? R.string.scheduling
											: R.string.sending));
			mLoadingDialog.show(getFragmentManager(), FM_TAG_SENDING);
			break;
		case SendingMethod.METHOD_SIM:
			clearComposer();
			break;
		}
		Utils.hideSoftKeyboard(getSherlockActivity());

		disableSendButtonTemporarily();
	}

	/**
	 * Method to handle multiple taps on the {@link #sendButton}
	 */
	private void disableSendButtonTemporarily() {
		// Both buttons are disabled for RESEND_THRESHOLD ms; afterwards the send button comes back
		// only if the composer still has text.
		sendButton.setEnabled(false);
		scheduleButton.setEnabled(false);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendButton.setEnabled(!TextUtils.isEmpty(composer.getText()));
				scheduleButton.setEnabled(true);
			}
		}, RESEND_THRESHOLD);

	}

	@Override
	public void onSendingComplete() {
		// The dialog is dismissed allowing state loss, so completion after the activity saved its
		// state does not throw.
		if (this.isAdded()) {
			updateBalanceLabel();
			updateComposerHint(mMethodSelected);

			ProgressDialogFragment mLoadingDialog = (ProgressDialogFragment) getFragmentManager()
					.findFragmentByTag(FM_TAG_SENDING);

			if (mLoadingDialog != null) {
				mLoadingDialog.dismissAllowingStateLoss();
			}
		}
	}

	@Override
	public void onOfflineToHola(final int charset_pref,
			final List<String> addresses, final String text, final Long timestamp) {
		if (this.isAdded()) {
			AlertDialog dialog = needsNetworkToSendDialog(addresses, text,
					timestamp);
			dialog.show();
		}
	}

	/**
	 * Submit the current message as a native draft
	 * 
	 */
	protected void insertOrUpdateDraft() {
		// Runs the draft decision off the UI thread. DraftCache is flagged as saving from
		// onPreExecute until onPostExecute and is refreshed after every outcome.
		final class TaskPool extends AsyncTask<Void, Void, Integer> {

			private static final int DRAFT_SAVED = 0;
			private static final int DRAFT_NONE = -1;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				DraftCache.getInstance().setSavingDraft(true);
			}

			@Override
			protected Integer doInBackground(Void... nil) {
				List<String> numbers = getNumbers();
				int result = DRAFT_NONE;// should not save draft when there's no
										// recipient....
				String bodyTosave = composer.getText().toString();
				boolean hasNoText = TextUtils.isEmpty(bodyTosave.trim());
				boolean hasRecipients = !numbers.isEmpty();

				// With an existing draft: no recipients deletes it; changed recipients deletes it
				// and saves the text to the displayed thread, or to a thread found from the
				// numbers when no thread id parses. Unchanged recipients delete on blank (trimmed)
				// text, skip on an identical body, and otherwise update the row in place.
				if (mPreviousDraft != null) {
					if (!hasRecipients) {
						TelephonyWrapper.Sms.removeMessage(App.getContext()
								.getContentResolver(), mPreviousDraft._ID);
						return DRAFT_NONE;
					} else if (recipientsChanged()) {
						// Delete the thread with old recipients.
						TelephonyWrapper.Sms.removeMessage(App.getContext()
								.getContentResolver(), mPreviousDraft._ID);
						// Insert the draft to the thread with new recipients
						long threadID = -1L;
						Uri uri = getDisplayingUri();
						if (uri != null) {
							try {
								threadID = Long.valueOf(uri
										.getLastPathSegment());
								TelephonyWrapper.Sms.Draft.saveDraft(App
										.getContext(), threadID, bodyTosave);
							} catch (NumberFormatException ex) {
								Logger.log(ex);
							}
						}
						if (threadID == -1L) {
							TelephonyWrapper.Sms.Draft.saveDraft(
									App.getContext(), numbers, bodyTosave,
									System.currentTimeMillis());
						}
						// The save results are not checked on this path; it always reports
						// DRAFT_SAVED.
						return DRAFT_SAVED;
					} else {
						if (hasNoText) {
							// Delete the thread.
							TelephonyWrapper.Sms.removeMessage(App.getContext()
									.getContentResolver(), mPreviousDraft._ID);
							return DRAFT_NONE;
						} else if (Utils.compare(mPreviousDraft.body,
								bodyTosave)) {
							// previous draft was the same as submitted
							return DRAFT_NONE;
						} else {
							Uri prevDraft = Uri
									.withAppendedPath(
											TelephonyWrapper.Sms.CONTENT_URI,
											String.valueOf(mPreviousDraft._ID));
							// An in-place update leaves result at DRAFT_NONE, so no toast is shown
							// for it.
							TelephonyWrapper.Sms.Draft.updateDraft(App
									.getContext().getContentResolver(),
									prevDraft, bodyTosave);
						}
					}
				} else {
					// Without a previous draft, blank text or no recipients saves nothing;
					// otherwise a new draft is inserted and DRAFT_SAVED is returned only if the
					// insert succeeded.
					if (hasNoText || !hasRecipients) {
						return DRAFT_NONE;
					} else {
						// Insert the draft to
						// a new thread not yet existing
						boolean inserted = TelephonyWrapper.Sms.Draft
								.saveDraft(App.getContext(), numbers,
										bodyTosave, System.currentTimeMillis());
						if (inserted) {
							result = DRAFT_SAVED;
						}
					}
				}

				return result;
			}

			/**
			 * Compares as sets, so order and duplicates do not count: [a, b] against [b, a, a] is
			 * unchanged. Two empty lists also count as unchanged.
			 */
			private boolean recipientsChanged() {
				boolean changed = false;
				if (!getNumbers().isEmpty() || !startingAddresses.isEmpty()) {
					Set<String> set1 = new HashSet<String>();
					set1.addAll(getNumbers());
					Set<String> set2 = new HashSet<String>();
					set2.addAll(startingAddresses);
					changed = !set1.equals(set2);
				}
				return changed;
			}

			@Override
			protected void onPostExecute(Integer attemptResult) {
				DraftCache.getInstance().setSavingDraft(false);
				// Only a successful save produces a toast; DRAFT_NONE covers deletes, skips and
				// updates.
				switch (attemptResult) {
				case DRAFT_SAVED:
					Toast.makeText(App.getContext(), R.string.draft_saved,
							Toast.LENGTH_LONG).show();
					break;
				case DRAFT_NONE:
					// nothing
					break;
				}
				/*
				 * signal the DraftCache in any case if either something was
				 * deleted or a draft was inserted
				 */
				DraftCache.getInstance().refresh();
			}
		};
		new TaskPool().execute();
	}

	protected void clearComposer() {
		// Focus is dropped before the text is cleared, and fixEditorHeight(false) then collapses
		// the editor to one line.
		composer.clearFocus();
		composer.setText(null); // clear it (do this after you save the draft)
		fixEditorHeight(false);
	}

	/**
	 * Success message transition.
	 * 
	 * @param methodSelected
	 */
	@Override
	public void onMessageSentSuccessfully(int methodSelected, boolean isScheduled) {
		// The stale draft is removed even if the fragment is no longer added.
		if (mPreviousDraft != null)
			deleteDraftAsync();

		if (this.isAdded()) {
			// A SIM send already cleared the composer in onSendingStarted, so only the other
			// methods clear it here.
			if (methodSelected != SendingMethod.METHOD_SIM) {
				clearComposer();
			}

			mMessenger.resetScheduledSet();
			updateScheduledButton(mMessenger.isScheduledSet);

			// rID stays -1 for SIM, so no toast follows that method. Each first-time
			// congratulation guide opens only once, chosen by whether the recipients are online.
			int rID = -1;
			switch (methodSelected) {
			case SendingMethod.METHOD_FREE:
				if (isScheduled) {
					rID = R.string.message_scheduled_free;
				} else {
					rID = R.string.sent_for_free;

					List<String> numbers = getNumbers();
					boolean isRecipientsOnline = MqttService.getOnlineFriends(getActivity()).isOnline(numbers);
					if (isRecipientsOnline) {
						if (!Guide.hasCongratulatedTheUserForSendingTheirFirstFreeMessage(getActivity())) {
							Guide.openFreeSmsSend(getActivity());
						}
					} else {
						if (!Guide.hasCongratulatedTheUserForSendingTheirFirstFreeOfflineMessage(getActivity())) {
							Guide.openFreeOfflineSmsSend(getActivity());
						}
					}
				}

				break;
			case SendingMethod.METHOD_HOLA:
				if (isScheduled) {
					rID = R.string.message_scheduled;
				} else {
					rID = R.string.sent_for_less_success;
					if (!Guide.hasCongratulatedTheUserForSendingTheirFirstHolaMessage(getActivity())) {
						Guide.openPaidSmsSend(getActivity());
					}
				}
				break;
			}
			if (rID > -1) {
				if (Prefs.getToastPreference(getActivity())) {
					Toast.makeText(getActivity(), rID, Toast.LENGTH_SHORT)
							.show();
				}
			}

			// A sync follows every successful send so the sent message appears locally.
			SyncoService.startSync(getActivity(), 1,
					true, "sent message successfully");

		}
	}

	/**
	 * Async delete a draft
	 */
	protected final void deleteDraftAsync() {
		// Runs on a plain thread and clears mPreviousDraft from there; an id of 0 or less means no
		// stored row, so nothing is removed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// try to remove the draft
				if (mPreviousDraft != null && mPreviousDraft._ID > 0L) {
					TelephonyWrapper.Sms.removeMessage(App.getContext()
							.getContentResolver(), mPreviousDraft._ID);
				}
				mPreviousDraft = null;
			}
		}, "ConversationListFragment.deleteDraftAsync").start();
	}

	@Override
	public void onInvalidRecipients() {
		Toast.makeText(App.getContext(), R.string.no_recipient_selected,
				Toast.LENGTH_LONG).show();
	}

	protected void loadDraftAsync(final Context context, final Uri threadUri) {
		// A null URI does nothing. The result is applied only if the fragment is still added, and
		// a null draft leaves the composer unchanged.
		if (threadUri != null) {
			new AsyncTask<Void, Void, ShortMessage>() {
				@Override
				protected ShortMessage doInBackground(Void... none) {
					return MessagingUtils.getDraftFrom(context,
							ContentUris.parseId(threadUri));
				}

				@Override
				protected void onPostExecute(ShortMessage result) {
					if (ReplyBarFragment.this.isAdded()) {
						if (result != null) {
							mPreviousDraft = result;
							composer.setText(mPreviousDraft.body);
							fixEditorHeight(composer.hasFocus());
						}
					}
				}

			}.execute();
		}
	}

	/**
	 * Sets mPreviousDraft and returns its body; it queries on the calling thread, and returns null
	 * when the thread has no draft.
	 */
	protected String setDraftFor(Uri threadUri) {
		mPreviousDraft = MessagingUtils.getDraftFrom(getActivity(), ContentUris
				.parseId(threadUri));
		return mPreviousDraft != null ? mPreviousDraft.body : null;
	}

	/**
	 * Like setDraftFor, but only records the draft and leaves the composer alone.
	 */
	protected void loadDraftBlocking(Uri threadUri) {
		mPreviousDraft = MessagingUtils.getDraftFrom(getActivity(), ContentUris
				.parseId(threadUri));
	}

	void setStartingAddresses(List<String> addresses) {
		// Only the first list is kept, so a retained instance keeps its original recipients across
		// activity recreation.
		if (startingAddresses == null) {
			startingAddresses = addresses;
		}
	}

	public void updateBalanceLabel() {
		balance.setText(Prefs.getFormatedBalance(getHolaActivity()));
	}

	private void trackUiSend(int selected_method, boolean isScheduled,
			int recipients_size) {
		// An event is tracked only when trackAppendSelectedMethod returns a label other than the
		// bare prefix; for example an unchanged "send" records nothing. The recipient count is
		// sent as the event value.
		String label = "send";
		label = SendingMethod.trackAppendSelectedMethod(selected_method, label);
		if (label != null && !label.equals("send")) {
			if (isScheduled) {
				label = label + " scheduled";
			}
			HolaTrack.trackUiEvent(getSherlockActivity()
					.getApplicationContext(), "send", label, Long
					.valueOf(recipients_size));
		}
	}

	protected void trackUiMethodChanged(int newSendingMethod) {
		// Must be called before mMethodSelected changes, since picking the current method records
		// nothing.
		if (mMethodSelected != newSendingMethod) {
			String label = "change to";
			label = SendingMethod.trackAppendSelectedMethod(newSendingMethod,
					label);
			if (label != null && !label.equals("change to")) {
				HolaTrack.trackUiEvent(getActivity().getApplicationContext(),
						"change method", label);
			}
		}
	}

	protected void trackUiResend(int selected_method, int recipents_size) {
		String label = "resend";
		label = SendingMethod.trackAppendSelectedMethod(selected_method, label);
		if (label != null && !label.equals("resend")) {
			HolaTrack.trackUiEvent(getSherlockActivity()
					.getApplicationContext(), "resend", label, Long
					.valueOf(recipents_size));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Popups are dismissed permanently only when the activity is finishing; a plain stop
		// closes them without that flag.
		dismissAllTutorialPopups(getActivity().isFinishing());
	}

	protected void dismissAllTutorialPopups(boolean permanent) {
		if (popUpClock != null && popUpClock.isShowing()) {
			popUpClock.dismiss(permanent);
		}
		if (popUpSend != null && popUpSend.isShowing()) {
			popUpSend.dismiss(permanent);
		}
		if (popUpSwitching != null && popUpSwitching.isShowing()) {
			popUpSwitching.dismiss(permanent);
		}
	}

	public boolean onSendingButtonLongPressed() {
		/*
		 * Nothing for base case, NOT even super method
		 */
		return false;
	}

	protected void onSendingButtonClicked() {
		// Checked in order: SIM while the default-SMS check fails asks to become default and sends
		// nothing; empty text shows a toast; otherwise the message is sent.
		String composerHint = composer.getText().toString();
		if (mMethodSelected == SendingMethod.METHOD_SIM
				&& !MessagingUtils.isDefaultSmsAppNotifier(getActivity())) {
			// device is not default sms app!
			MessagingUtils.setDefaultSmsApp(getActivity());
		} else if (TextUtils.isEmpty(composerHint)) {
			Toast.makeText(getActivity(), R.string.send_empty_body,
					Toast.LENGTH_LONG).show();
		} else {
			// The scheduled timestamp from the Messenger decides both the tracking label and
			// whether the scheduling achievement is recorded.
			Long timestamp = mMessenger.getScheduledTimestamp();
			List<String> numbers = getNumbers();
			// Invalid recipients skip only the tracking; the send call still receives them.
			if (!Messenger.isInvalidRecipients(numbers)) {
				trackUiSend(mMethodSelected, !Utils.isEmpty(timestamp),
						numbers.size());
			}
			if (!Utils.isEmpty(timestamp)) {
				Guide.achievementScheduledTutorial(getHolaActivity());
			}
			mMessenger.sendMessage(getHolaActivity(), mMethodSelected,
					getCharset(), numbers, composerHint, timestamp, false);
		}
	}

	/**
	 * 
	 * @param attachingView
	 */
	public void setKeyboardsAttachedView(View attachingView) {
		// The dialog exists only from onStart onward, so calling this earlier throws.
		if (mExtrasKeyboard == null) {
			throw new NullPointerException("ExtrasKeyboardDialog not yet created");
		}
		mExtrasKeyboard.setAttachedView(attachingView);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (replyBar == null) {
			throw new IllegalStateException(
					"ReplyBar not bound to the view. "
							+ "Was bindReplyBar called properly as soon as the Fragment's view was available?");
		} else {
			// Reuses a keyboard dialog already held by the child fragment manager under
			// FM_TAG_EXTRASKEYBOARD, so a restored dialog is not duplicated.
			mExtrasKeyboard = (ExtrasKeyboardDialog) getChildFragmentManager()
					.findFragmentByTag(FM_TAG_EXTRASKEYBOARD);
			if (mExtrasKeyboard == null) {
				mExtrasKeyboard = ExtrasKeyboardDialog.newInstance();
			}
			setKeyboardsAttachedView(replyBar);

			mExtrasKeyboard
					.setOnActionsSelectedListener(new ExtrasKeyboardDialog.ExtrasKeyboardInterface() {
						@Override
						public void onTextSelected(Fragment who,
								String returningText) {
							int start = composer.getSelectionStart();
							composer.getText().insert(start, returningText);
						}

						@Override
						public void onTextRemoved(Fragment who,
								int charsRemoved) {
							// A collapsed caret removes the character before it, e.g. caret at 5
							// removes index 4; a selection from 2 to 6 removes that range; a caret
							// at 0 removes nothing. charsRemoved is not used, and each removal
							// vibrates for 25 ms.
							int start = composer.getSelectionStart();
							int end = composer.getSelectionEnd();
							if (start == end && start > 0) {
								start--;
							}

							composer.getText().replace(start, end, "");
							((Vibrator) getActivity().getSystemService(
									Context.VIBRATOR_SERVICE)).vibrate(25);
						}
					});
			mExtrasKeyboard.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (mExtrasKeyboard.isKeyBoardVisible())
						Utils.hideSoftKeyboard(getActivity());
					onExtrasKeyboardDismissed();
				}
			});
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSendingButtonClicked();
				}
			});
			scheduleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button toggles: a set schedule is cleared as a user action; otherwise
					// scheduling starts, except for SIM, which cannot be scheduled.
					if (mMessenger.isScheduledSet) {
						mMessenger.setScheduledSet(false, true);
					} else {
						switch (mMethodSelected) {
						case SendingMethod.METHOD_SIM:
							Toast.makeText(getHolaActivity(),
									R.string.schedule_cannot_schedule_sim,
									Toast.LENGTH_SHORT).show();
							break;
						default:
							mMessenger.startScheduling(getHolaActivity(), true);
							break;
						}
					}
				}
			});
			composer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					fixEditorHeight(hasFocus);
				}

			});
			composer.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					counter.setText(MessagingUtils.countSMSCharsLeft(
							getHolaActivity(), s.toString()));
					fixSendStatusAccordingToText(s);
				}
			});
			sendMethodButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The soft keyboard is hidden first, and the method picker opens 300 ms later,
					// once the keyboard has begun to close.
					InputMethodManager inputManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					View view = getActivity().getCurrentFocus();
					if (view != null) {
						inputManager.hideSoftInputFromWindow(
								view.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMethodSelectionPopup(getActivity(),
									mMethodSelected);
						}
					}, 300);
				}
			});
			// Pushes the current method and text state into the freshly wired views without
			// counting as a user change.
			onSendMethodChanged(mMethodSelected, false);
		}
	}

	private void fixSendStatusAccordingToText(Editable s) {
		// The balance label shows only for HOLA with an empty, focused composer. The send button
		// is enabled with text and drawn at alpha 76 of 255 when empty.
		boolean hasText = !TextUtils.isEmpty(s);
		if (hasText) {
			balance.setVisibility(View.GONE);
		} else {
			if (composer.hasFocus()) {
				if (mMethodSelected == SendingMethod.METHOD_HOLA) {
					balance.setVisibility(View.VISIBLE);
				} else {
					balance.setVisibility(View.GONE);
				}
			} else {
				balance.setVisibility(View.GONE);
			}
		}
		sendButton.setEnabled(hasText);
		sendButton.setAlpha(hasText ? 255 : 76);
	}

	/**
	 * A user-driven change also records the change-method achievement in the guide.
	 */
	protected void onSendMethodChanged(int method, boolean userDriven) {
		fixSendStatusAccordingToText(composer.getText());
		mMethodSelected = method;
		updateSendButton(mMethodSelected);
		if (userDriven) {
			Guide.achievementChangeMethodTutorial(getSherlockActivity());
		}

	}

	/**
	 * Needs mExtrasKeyboard from onStart; earlier calls fail.
	 */
	protected final boolean isExtrasKeyboardVisible() {
		return mExtrasKeyboard.isVisible();
	}

	/**
	 * Shows replybar's {@link ExtrasKeyboardDialog}
	 * 
	 */
	public void showExtrasKeyboard() {
		// When the soft keyboard is up and the dismissKeyboard resource flag is set, the keyboard
		// is hidden and the dialog is shown 500 ms later, only if the fragment is still added.
		if (mExtrasKeyboard.isKeyBoardVisible()
				&& getResources().getBoolean(R.bool.dismissKeyboard)) {
			Utils.hideSoftKeyboard(getActivity());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						mExtrasKeyboard.show(getChildFragmentManager(),
								FM_TAG_EXTRASKEYBOARD);
						onExtrasKeyboardDisplayed();
					}
				}
			}, 500);
		} else {
			mExtrasKeyboard.show(getChildFragmentManager(),
					FM_TAG_EXTRASKEYBOARD);
			onExtrasKeyboardDisplayed();
		}
	}

	/**
	 * Dismisses replybar's {@link ExtrasKeyboardDialog}
	 * 
	 * @return True, if re-tap of the extras button will show another extras
	 *         keyboard.
	 */
	public final boolean dismissExtrasKeyboard() {
		// Only a visible dialog is dismissed and has its button icon reset.
		boolean wasVisible = mExtrasKeyboard.isVisible();
		if (wasVisible) {
			mExtrasKeyboard.dismiss();
			onExtrasKeyboardDismissed();
		}
		// if true: Since dismiss() is asynchronous it is possible that
		// isVisible() then returns another value!
		return wasVisible != mExtrasKeyboard.isVisible();
	}

	void doBindService(Activity activity) {
		// BIND_AUTO_CREATE starts the service if needed; mBound is set without checking
		// bindService's result.
		activity.bindService(new Intent(activity, MqttService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;
	}

	void doUnbindService() {
		if (mBound) {
			// The service is told to drop this client's reply messenger before unbinding; a
			// RemoteException is ignored and the unbind still happens.
			if (mService != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, MqttValues.MqttMsgWhats.MSG__UNREGISTER_CLIENT);
					msg.replyTo = mFeedbackMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}

			// Detach our existing connection.
			getActivity().unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * 
	 * @param previousMethod
	 * @param newMethod
	 */
	protected void showTutorialUserOffline(int previousMethod, int newMethod) {
		// Applies only to a switch into FREE from another method while the recipients are not
		// online. The tutorial is pending only if the guide still wants it and neither the send
		// nor the clock tutorial is pending.
		if (previousMethod != SendingMethod.METHOD_FREE
				&& newMethod == SendingMethod.METHOD_FREE) {
			boolean isNumbersOnline = MqttService.getOnlineFriends(
					App.getContext()).isOnline(getNumbers());

			if (!isNumbersOnline) {
				popUpSwitchingId = TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_FREE;
				popUpSwitchingVisible = Guide
						.isSwitchToIdTutorialVisible(getActivity(),
								popUpSwitchingId)
						&& !popUpSendVisible && !popUpClockVisible;

				if (allowTutorials()) {
					showPopupsResume();
				} else {
					if (popUpSwitchingVisible && popUpSwitchingId != -1) {
						handleUnhandledTutorials(popUpSwitchingId);
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param freeEnabledNumbers
	 * @param previousMethod
	 */
	private void showTutorialAutoSwitch(boolean freeEnabledNumbers,
			int previousMethod) {
		// Acts only when the method really changed and the recipients are registered. HOLA and SIM
		// each get their tutorial id under the same guide and no-other-popup rule; any other
		// method sets the id to -1, which makes showReplyBarPopup dismiss a showing switch popup.
		if (previousMethod != mMethodSelected && freeEnabledNumbers) {
			if (mMethodSelected == SendingMethod.METHOD_HOLA) {
				popUpSwitchingId = TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_HOLA;
				popUpSwitchingVisible = !Guide.isSwitchToIdTutorialVisible(
						getActivity(), popUpSwitchingId)
						|| popUpSendVisible || popUpClockVisible ? false : true;
			} else if (mMethodSelected == SendingMethod.METHOD_SIM) {
				popUpSwitchingId = TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_SIM;
				popUpSwitchingVisible = !Guide.isSwitchToIdTutorialVisible(
						getActivity(), popUpSwitchingId)
						|| popUpSendVisible || popUpClockVisible ? false : true;
			} else {
				popUpSwitchingId = -1;
			}

			// When this screen may not show tutorials, a pending one is passed to
			// handleUnhandledTutorials for the subclass.
			if (allowTutorials()) {
				showPopupsResume();
			} else {
				if (popUpSwitchingVisible) {
					handleUnhandledTutorials(popUpSwitchingId);
				}
			}
		}
	}

	/**
	 * Called for tutorials that should be shown while tutorials are not
	 * allowed here.
	 * 
	 * @param popUpId
	 */
	protected void handleUnhandledTutorials(int popUpId) {
	}

	protected void showPopupsResume() {
		// The composer is disabled while waiting 500 ms for the layout to settle, and
		// showReplyBarPopup enables it again.
		if (popUpClockVisible || popUpSendVisible || popUpSwitchingVisible) {
			setComposerEnabled(false);
			getView().postDelayed(new Runnable() {

				@Override
				public void run() {
					showReplyBarPopup(getView());
				}
			}, 500);
		}
	}

	private void showReplyBarPopup(View view) {
		if (isAdded()) {
			boolean shownAny = false;
			// Popups are created lazily and reused. The switch popup is refreshed with the current
			// id and recipient count, and each popup is anchored above its button.
			if (popUpClockVisible) {
				if (popUpClock == null) {
					popUpClock = TutorialPopup.newInstance(getHolaActivity(),
							TutorialPopup.PopupTypeIdentifier.SCHEDULED);
					popUpClock.setOnUserDismissListener(this);
				}
				if (!popUpClock.isShowing()) {
					popUpClock.showAtTop(getActivity(), view, scheduleButton,
							Paint.Align.LEFT);
					shownAny = true;
				}
			} else if (popUpSendVisible) {
				if (popUpSend == null) {
					popUpSend = TutorialPopup.newInstance(getHolaActivity(),
							TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD);
					popUpSend.setOnUserDismissListener(this);
				}
				if (!popUpSend.isShowing()) {
					popUpSend.showAtTop(getActivity(), view, sendMethodButton,
							Paint.Align.LEFT);
					shownAny = true;
				}
			} else if (popUpSwitchingVisible) {
				if (popUpSwitchingId != -1) {
					if (popUpSwitching == null) {
						popUpSwitching = TutorialPopup.newInstanceQuantity(
								getHolaActivity(), popUpSwitchingId,
								getNumbers().size());
						popUpSwitching.setOnUserDismissListener(this);
					} else {
						popUpSwitching.changeUItoValues(getActivity(),
								popUpSwitchingId, getNumbers().size());
					}
					if (!popUpSwitching.isShowing()) {
						popUpSwitching.showAtTop(getActivity(), view,
								sendButton, Paint.Align.RIGHT);
						shownAny = true;
					}
				} else if (popUpSwitching != null && popUpSwitching.isShowing()) {
					popUpSwitching.dismiss(false);
				}
			}
			// When DeviceUtils.hasHoneycombMR1() is false and a popup was just shown, the view is
			// asked to lay out again.
			if (!DeviceUtils.hasHoneycombMR1() && shownAny && getView() != null) {
				getView().requestLayout();
			}
			setComposerEnabled(true);
		}
	}

	void setComposerEnabled(boolean enabled) {
		composer.setEnabled(enabled);
		composer.setClickable(enabled);
	}

	@Override
	public void onUserDismissed(int popupIdentifier) {
		// Every user dismissal raises the guide's counter for that popup before its pending flag
		// is updated.
		Guide.increasePopupCounterCount(getHolaActivity(), popupIdentifier);
		switch (popupIdentifier) {
		case TutorialPopup.PopupTypeIdentifier.SCHEDULED:
			popUpClockVisible = false;
			break;
		case TutorialPopup.PopupTypeIdentifier.SELECT_CONTACTS:
		case TutorialPopup.PopupTypeIdentifier.ONLINE_STATUS:
			// Dismissing the contacts or online-status tutorial leads on to the change-method
			// tutorial if the guide still wants it.
			popUpSendVisible = Guide
					.isChangeMethodTutorialVisible(getSherlockActivity());
			if (allowTutorials()) {
				showPopupsResume();
			}
			break;
		case TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD:
			popUpSendVisible = false;
			break;
		case TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_HOLA:
		case TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_SIM:
		case TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_FREE:
			popUpSwitchingVisible = false;
			break;
		default:
			break;
		}
	}

	@Override
	public void onSyncStarted(boolean isUserTriggered) {
	}

	@Override
	public void onSyncStopped(boolean isUserTriggered) {
		// A finished sync may have changed the balance, so the label is refreshed.
		updateBalanceLabel();
	}

	@Override
	public boolean onSyncError(boolean isUserTriggered, ErrorItem error) {
		return false;
	}
}
