/*
 * Shows the scheduled messages of the current conversation in a list that a loader fills and that
 * reloads each time a sync stops. A tap or long press on a row stores that message in `pressed`
 * and opens a context menu offering delete, which is queued on a CancelScheduledTaskFragment, and,
 * when the conversation has exactly one participant, edit. Edit opens a dialog that collects new
 * text and a date and time, checked by chained pickers, into a WorkingScheduled copy; EditTask
 * then sends the change off the main thread. A finished cancel or a successful edit starts a sync,
 * and the sync's stop reloads the list. The host activity must implement
 * ConversationScreenCallbacks, which supplies addresses, the conversation container and the
 * loading indicator.
 */
package com.talvaren.client.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvaren.client.App;
import com.talvaren.client.ErrorItem;
import com.talvaren.client.HolaTrack;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.connect.SoapFaultError;
import com.talvaren.client.connect.SoapFaultException;
import com.talvaren.client.entity.ScheduledMessage;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.client.ui.activity.ConversationScreenCallbacks;
import com.talvaren.client.ui.activity.SyncStateCallbacks;
import com.talvaren.client.ui.adapter.ScheduledListAdapter;
import com.talvaren.client.ui.loader.ScheduledListLoader;
import com.talvaren.client.util.CancelScheduledTaskFragment;
import com.talvaren.client.util.ConnectionUtils;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.Utils;

import java.util.Calendar;
import java.util.List;

public class ScheduledFragment extends HolaFragment 
	implements LoaderManager.LoaderCallbacks<List<ScheduledMessage>>, SyncStateCallbacks { 
	
	public static final String EXTRAS_SHOW_ALL = "com.talvaren.client.show_all";
	
	private ConversationScreenCallbacks mCallbacks;
	private ListView scheduledList;
	private ScheduledListAdapter mAdapter;
	/**
	 * The row last tapped or long-pressed. The context menu actions, the edit dialog and EditTask
	 * all read it, so it must be set before the menu opens.
	 */
	private ScheduledMessage pressed;
	private EditTask editTask;
	/**
	 * Created on first use in createEditScheduledDialog and kept for later dialogs.
	 */
	private LayoutInflater inflater;
    /**
     * Each date or time pick replaces this with the current moment before comparing against it.
     */
    private Calendar now;
    
    /**
     * Set to true on the first loader delivery that finds an adapter, and never reset.
     */
    private boolean hasLoaded = false;

	protected static final String TAG = "ScheduledFragment";
	protected static final int ID_SCHEDULED_LOADER = 454;

	/**
	 * Context menu item IDs that onContextItemSelected uses to tell delete from edit.
	 */
	private static final int ID_CANCEL = 500;
	private static final int ID_EDIT = 501;
    
    CancelScheduledTaskFragment mCancelTaskFragment;
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception.
	    try {
	    	// Every later step relies on mCallbacks, so a host that lacks the interface fails here
	    	// at attach time with a ClassCastException.
	    	mCallbacks = (ConversationScreenCallbacks) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement ConversationActivtityInterface");
	    }
	}
	
	public static SherlockFragment newInstance() {
		SherlockFragment f = new ScheduledFragment();

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cancel helper is found or created through the fragment manager, and the tracker is
		// set on every onCreate so its callbacks reach this instance.
		mCancelTaskFragment = CancelScheduledTaskFragment.findOrCreateRetainFragment(this.getFragmentManager());
		
		mCancelTaskFragment.setTracker(new CancelScheduledTaskFragment.WorkTracker() {

			@Override
			public void onExceptionThrown(final SoapFaultError error) {
				ScheduledFragment.this.setLoadingVisible(false);
                // getActivity() is null once the fragment is detached, so the error is shown only
                // while added. runOnUiThread keeps displayErrorsSafely on the main thread,
                // whatever thread the tracker calls from.
                if(isAdded()){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayErrorsSafely(error);
                        }
                    });
                }
			}

			@Override
			public void onCancelStarting() {
				ScheduledFragment.this.setLoadingVisible(true);	
			}

			@Override
			public void onCancelDone() {
				// The sync triggered here ends in onSyncStopped, which restarts the loader so the
				// deleted row leaves the list.
				SyncoService.startSync(App.getContext(), 1, true, "Scheduled canceled");
			}
		});
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_scheduled_list, container, false);
		
		View emptyView = v.findViewById(R.id.empty_scheduled_list);
		scheduledList = (ListView)v.findViewById(R.id.list_scheduled);
		// The list shows the empty view, with its own schedule button, whenever the adapter holds
		// no rows.
		scheduledList.setEmptyView(emptyView);
		scheduledList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mAdapter != null) {
					pressed = (ScheduledMessage)mAdapter.getItem(position);
					// A plain tap opens the same context menu as a long press, so both gestures
					// lead to the edit and delete choices.
					getSherlockActivity().openContextMenu(scheduledList);
				}
			}
		});
		scheduledList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean ret_item = false;	// DO NOT consume the event
				if (mAdapter != null) {
					pressed = (ScheduledMessage)mAdapter.getItem(position);
					// performLongClick on the list opens its registered context menu. Returning
					// true then consumes the event so the list does not open the menu a second
					// time. With no adapter it returns false and default handling applies.
					scheduledList.performLongClick();
					ret_item = true;	// consume the LongClick event
				}
				
				return ret_item;
			}
		});
		
		// One listener serves both the empty-view button and the footer button.
		View.OnClickListener scheduleListener = new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				HolaTrack.trackUiEvent(getHolaActivity().getApplicationContext(), HolaTrack.Action.schedule_now_button);
				
				mCallbacks.onStartSchedulingPressed();
			}
		};
		
		Button schedule_now = ( Button )v.findViewById(R.id.empty_scheduled_button);
		schedule_now.setOnClickListener(scheduleListener);
		
		// The footer repeats the schedule button below the rows. It is added before setAdapter
		// because older Android versions require footers to be added before the adapter is set.
		View footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_schedule_footer, scheduledList, false);
		Button schedule_now_foot = ( Button ) footerView.findViewById(R.id.empty_scheduled_button);
		schedule_now_foot.setOnClickListener(scheduleListener);
		scheduledList.addFooterView(footerView);
                            
                        
		mAdapter = new ScheduledListAdapter(getHolaActivity());
		
		scheduledList.setAdapter(mAdapter);
		
		// Registration is what makes openContextMenu and performLongClick on the list call
		// onCreateContextMenu.
		registerForContextMenu(scheduledList);

		return v;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.scheduled);
		// Edit is offered only when the conversation has exactly one participant; delete is always
		// offered.
		if (mCallbacks.getConversationContainer().getParticipantCount() == 1) menu.add(0, ID_EDIT, 0, R.string.edit);
		menu.add(0, ID_CANCEL, 0, R.string.delete);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ID_CANCEL:
			if( Utils.isOnline(getActivity()) ) {
				// A cancel is queued by session ID, while an edit addresses the message by its
				// scheduled ID.
				mCancelTaskFragment.addWork(pressed.getSessionID());

			} else {
				HolaUtils.dialogNetworkprompt(getActivity()).show();
			}
			
			break;
		case ID_EDIT:
			if( Utils.isOnline(getActivity()) ) {
				// Both items need a connection; offline, only the network prompt is shown, yet the
				// item still counts as handled.
				Dialog d = createEditScheduledDialog();
				d.setCancelable(true);
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Utils.hideSoftKeyboard(getHolaActivity());						
					}
				});
				d.show();
			} else {
				HolaUtils.dialogNetworkprompt(getActivity()).show();
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

    /**
     * Starting values are captured first so the positive button can skip the server call when
     * nothing changed. All picker changes go into the WorkingScheduled copy, and `pressed` itself
     * is never modified.
     */
    private AlertDialog createEditScheduledDialog() {

        /*
         * store the calendar value of the started scheduled
         * to allow editing of the date-time setup
         */
		final Calendar startingCalendar = Calendar.getInstance();
		startingCalendar.setTimeInMillis(pressed.getDateToSend());
		final String startingText = pressed.getText();
		
		final WorkingScheduled mWorkingScheduled = new WorkingScheduled(pressed.getScheduledID(), pressed.getTo(), pressed.getDateToSend(), pressed.getText());
		
		if(inflater == null) inflater = LayoutInflater.from(getActivity());
		
		View rescheduleView = inflater.inflate(R.layout.layout_dialog_rescheduled, null);

		final TextView counter = (TextView)rescheduleView.findViewById(R.id.rescheduled_counter);
		final EditText rescheduledBody = (EditText)rescheduleView.findViewById(R.id.rescheduled_et_body);
		rescheduledBody.setText(pressed.getText());
		int charcount = rescheduledBody.getText().toString().length();
		// Puts the cursor after the existing text; an empty body leaves the selection as it is.
		if ( charcount > 0 ) rescheduledBody.setSelection(charcount);
		rescheduledBody.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				counter.setText(MessagingUtils.countSMSCharsLeft(getActivity(), s.toString()));
			}
		});
		// The body text was set before the watcher was added, so the counter is filled once by
		// hand.
		counter.setText(MessagingUtils.countSMSCharsLeft(getActivity(), rescheduledBody.getText().toString()));
		

		

		final TextView date = (TextView)rescheduleView.findViewById(R.id.rescheduled_date);
		date.setText(String.format(getActivity().getString(R.string.scheduled_date), MessagingUtils.formatTimeStampString(getActivity(), mWorkingScheduled.getDateToSend(), true)));
		
		ImageButton editDate = (ImageButton)rescheduleView.findViewById(R.id.rescheduled_ib_edit_date);
		
		editDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog.OnDateSetListener datePickListener = new DatePickerDialog.OnDateSetListener() {
					// These codes choose the message that showWrongDateDialog displays.
					static final int OLD_DATE = -1;
					static final int OUT_OF_BOUNDS = 0;
					// A new listener is built on each click of the edit-date button, so this flag
					// lets each picker session act on at most one date.
					boolean alreadyPicked = false;
					Calendar schedulingCal;
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						if (!alreadyPicked) {
							alreadyPicked = true;
							now = Calendar.getInstance();
							schedulingCal = Calendar.getInstance();
							// Only the date is replaced, so the time of day stays at the moment of
							// creation. Picking today therefore lands a few milliseconds after
							// `now` and passes, while any earlier day fails.
							schedulingCal.set(year, monthOfYear, dayOfMonth);
							if (schedulingCal.before(now)) {
								showWrongDateDialog(getActivity(), OLD_DATE);
							} else {
								// 31449600000 ms is 364 days of 86400000 ms, so a date more than
								// 364 days ahead is rejected.
								if(schedulingCal.getTimeInMillis() - now.getTimeInMillis() > 31449600000L) {
									showWrongDateDialog(getActivity(), OUT_OF_BOUNDS);
								} else {
									
/*
 *  This pulls up a 24-hour version of the timepicker dialog
 *  if the user's settings are to not use AM/PM, otherwise it goes with the default
 */				
									
									
									boolean full_format = DateFormat.is24HourFormat(getActivity());
									// The time picker opens only after a date passes both checks,
									// starting at the working copy's hour and minute.
									TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
										boolean alreadyPicked = false;
										@Override
										public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
											if (!alreadyPicked) {
												alreadyPicked = true;
												// The date is checked again with the time included,
												// against a fresh `now`, because today's date with
												// an earlier time is still in the past.
												schedulingCal.set(schedulingCal.get(Calendar.YEAR), 
												        schedulingCal.get(Calendar.MONTH), 
												        schedulingCal.get(Calendar.DAY_OF_MONTH), 
									        	hourOfDay, 
									        	minute);
														now = Calendar.getInstance();
														if (schedulingCal.before(now)) {
                                                            showWrongDateDialog(getActivity(), OLD_DATE);
														} else {
															// Only an accepted time changes the working copy and
															// the label; a rejected time leaves the previous
															// value.
															mWorkingScheduled.setCalendar(schedulingCal);
															date.setText(String.format(getActivity().getString(R.string.scheduled_date), MessagingUtils.formatTimeStampString(getActivity(), mWorkingScheduled.getDateToSend(), true)));
														}
											}
											
										}
									}, mWorkingScheduled.calendar.get(Calendar.HOUR_OF_DAY), 
									mWorkingScheduled.calendar.get(Calendar.MINUTE), 
									full_format);
									mTimePicker.setOnCancelListener(null);
									mTimePicker.setCancelable(true);
									mTimePicker.setCanceledOnTouchOutside(false);
									mTimePicker.show();
								}
							}
						}
					}
                        
                    private void showWrongDateDialog(Context context, int errorCase) {
    					// Any other error code falls back to the passed-date message.
    					int message = R.string.scheduled_passed_date;
    					switch (errorCase) {
    					case OLD_DATE:
    						message = R.string.scheduled_passed_date;
    						break;
    					case OUT_OF_BOUNDS:
    						message = R.string.scheduled_out_of_bounds;
    						break;
    					}
    					AlertDialog alert = new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).create();
    					alert.show();
    				}
				};
				
				// The picker opens on the working copy's date, so a second change starts from the
				// last accepted value.
				DatePickerDialog datePickDialog=new DatePickerDialog(getActivity(), datePickListener, mWorkingScheduled.calendar.get(Calendar.YEAR), 
						mWorkingScheduled.calendar.get(Calendar.MONTH), 
						mWorkingScheduled.calendar.get(Calendar.DAY_OF_MONTH));
				
				datePickDialog.setCancelable(true);
				datePickDialog.setOnCancelListener(null);
				// Back dismisses the picker, but a touch outside it does not.
				datePickDialog.setCanceledOnTouchOutside(false);
				datePickDialog.show();
			}
		});
		
		AlertDialog alert = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.reschedule)
		.setNegativeButton(R.string.close, null)
		.setView(rescheduleView).setPositiveButton(R.string.reschedule, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String editedText = rescheduledBody.getText().toString();
				// only send an edit when the date/time or the text has changed
				if( !mWorkingScheduled.compare(startingCalendar, DateFormat.is24HourFormat(getActivity())) || !editedText.equals(startingText) ) {
					String charset = Prefs.getStringCharset(getSherlockActivity());
					editTask = new EditTask(mWorkingScheduled.getDateToSend(), charset, rescheduledBody.getText().toString());		
					editTask.execute();
				}
			}
		})
		.create();
		
		alert.setCanceledOnTouchOutside(false);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Utils.hideSoftKeyboard(getHolaActivity());						
			}
		});
		
		return alert;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with this ID, if there is one, instead of
		// reloading.
		getLoaderManager().initLoader(ID_SCHEDULED_LOADER, null, this);
	}
	
	
	public void setLoadingVisible(boolean b) {
		mCallbacks.setLoadingVisibility(b);
	}
	
	/**
	 * Retrieve the address of this fragments messages
	 */
	String getAddress() {
		List<String> list = mCallbacks.getAddresses();
		// Gives the first address, or an empty string when the list is null or empty.
		return list != null && !list.isEmpty() ? list.get(0) : "";
	}

	public int getScheduledCount() {
		return mAdapter.getCount();
	}
	
	
	public boolean hasLoadedMessages() {
	    return hasLoaded;	
	}
	
	@Override
	public Loader<List<ScheduledMessage>> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case ID_SCHEDULED_LOADER:
				return new ScheduledListLoader(getActivity(), mCallbacks.getConversationContainer());
		}
		
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List<ScheduledMessage>> loader, List<ScheduledMessage> messages) {
		if (mAdapter != null) {
		    // hasLoaded stays false while the view, and with it the adapter, does not exist.
		    hasLoaded = true;
			mAdapter.setScheduledMessages(messages);
		}
		
		// An empty result tells the host that this conversation has no scheduled messages left.
		if( messages.isEmpty() ) {
			mCallbacks.onMessageListEmptied(this);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<ScheduledMessage>> loader) {
		if (mAdapter != null) {
			// Clears the rows so the adapter drops the data of the reset loader.
			mAdapter.setScheduledMessages(null);
		}
	}

	@Override
	public void onSyncStarted(boolean isUserTriggered) {
	}

	@Override
	public void onSyncStopped(boolean isUserTriggered) {
		// Every sync stop reloads the list, whoever started the sync, so results of cancels and
		// edits appear.
		getLoaderManager().restartLoader(ID_SCHEDULED_LOADER, null, this);
	}

	@Override
	public boolean onSyncError(boolean isUserTriggered, ErrorItem error) {
		return false;
	}
	
	
	/**
	 * onPreExecute shows the loading indicator and disables the list; the server call runs in the
	 * background; onPostExecute either starts a sync or shows the error, then hides the loading
	 * indicator and enables the list again in both cases.
	 */
	private class EditTask extends AsyncTask<Void, Void, Boolean> {
		private final Double mDate;
		private final String mCharset;
		private final String mBody;
		private final Activity mActivity;
		private SoapFaultError error;
		
		EditTask(final long date, final String charset, final String body) {
			// The epoch-millisecond time is converted once, on the main thread, with
			// ConnectionUtils.toServerDate.
			mDate = Double.valueOf(ConnectionUtils.toServerDate(date));
			mCharset = charset;
			mBody = body;
			mActivity = getActivity();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoadingVisible(true);
			scheduledList.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// `pressed` is read here, when the background work runs, not when the task was
				// built.
				result = Connector.editScheduled(mActivity, pressed.getScheduledID(), mDate, mCharset, mBody, mCallbacks.getAddresses());
			} catch (SoapFaultException e) {
				// Only the first SOAP error is kept; the result stays false, so onPostExecute
				// shows that error.
				error = (SoapFaultError) e.getErrors().get(0);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {				
				SyncoService.startSync(App.getContext(), 1, true, "ScheduledFragment - scheduled set");
			} else {
				displayErrorsSafely(error);
			}
			
			setLoadingVisible(false);
			
			scheduledList.setEnabled(true);
		}
	}
	
	/**
	 * An editable copy of a scheduled message whose Calendar and mDateToSend change together.
	 */
	class WorkingScheduled extends ScheduledMessage {
		
		public WorkingScheduled(Long sms_id, String to, Long date_to_send, String text) {
			super(sms_id, to, date_to_send, text);
			calendar.setTimeInMillis(date_to_send);
		}

		/**
		 * Field initializers run after the super constructor and before the constructor body, so
		 * calendar already exists when the constructor sets its time.
		 */
		private Calendar calendar = Calendar.getInstance();

		public void set(int year, int monthOfYear, int dayOfMonth) {
			calendar.set(year, monthOfYear, dayOfMonth);
			mDateToSend = calendar.getTimeInMillis();

		}
		
		public void set(int hourOfDay, int minute) {
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
			mDateToSend = calendar.getTimeInMillis();
		}
		
		public void setCalendar(Calendar schedulingCal) {
			// The passed Calendar is kept as it is, and mDateToSend is taken from it.
			calendar = schedulingCal;
			mDateToSend = schedulingCal.getTimeInMillis();
		}
		
		public boolean compare(Calendar calendar, boolean is24Hour) {

			return ( ( calendar.get(Calendar.YEAR) == this.calendar.get(Calendar.YEAR) ) &&
					( calendar.get(Calendar.MONTH) == this.calendar.get(Calendar.MONTH) ) &&
					( calendar.get(Calendar.DAY_OF_MONTH) == this.calendar.get(Calendar.DAY_OF_MONTH) ) &&
					( calendar.get(Calendar.HOUR_OF_DAY) == this.calendar.get(Calendar.HOUR_OF_DAY) ) &&
					( calendar.get(Calendar.MINUTE) == this.calendar.get(Calendar.MINUTE) ) );
		}

	}
}
