/*
 * Shows a waiting screen with a 30-second countdown after the number has been submitted, and then
 * hands off to PIN activation. onCreateView fills the views, picks the row orientation and starts
 * the timer through startTimer. Each tick of the MyCount timer rewrites the counter label. When
 * the timer finishes, or when the skip button is pressed, the code opens PIN activation and
 * finishes the hosting activity. The wrong-number link pops the back stack instead. The timer is
 * held in a static field and is only cancelled in onDestroy.
 */
package com.talvaren.client.ui.fragment.boot;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvaren.client.HolaTrack;
import com.talvaren.client.Open;
import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.ui.fragment.HolaFragment;

import java.util.Locale;

public class AlmostThereFragment extends HolaFragment {

	private static final String TAG = "AlmostThereFragment";
	private TextView 	almostthere_counter,almostthere_wrongnumber,to;
	private Button 		almostthere_skip;
	/**
	 * Static, so one timer is shared by every instance of this fragment and outlives any single
	 * view. startTimer reuses it while it is still running.
	 */
	static MyCount		counter;
	/**
	 * Countdown length in milliseconds; 30000 / 1000 shows 30 seconds on the first label.
	 */
	private long 		countdownTimer = 30000;

	public AlmostThereFragment() {
		setRetainInstance(true);
	}

	public static Fragment newInstance() {
		AlmostThereFragment f = new AlmostThereFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_almost_there, container, false);
		HolaTrack.trackView(getSherlockActivity().getApplicationContext(), "Waiting Pin");


		almostthere_counter 	= (TextView) view.findViewById(R.id.almostthere_counter);
		almostthere_wrongnumber = (TextView) view.findViewById(R.id.almostthere_wrongnumber);
		almostthere_skip 		= (Button)	 view.findViewById(R.id.almostthere_skip);
		to						= (TextView) view.findViewById(R.id.almostthere_password_to);

		// Appends the stored request address directly after the localized prefix, with no
		// separator added here.
		to.setText(getResources().getString(R.string.password_to)+Prefs.getRequestAddress(getSherlockActivity()));
		//in some locales -example es- the wrong number textview seem to be out of layout bounds
		LinearLayout layout  = (LinearLayout)view.findViewById(R.id.wrongnumber_layout);
		// Only a default language of "es" stacks the row vertically; every other language, and a
		// null one, keeps it horizontal.
		if (localesWidthIsOutOfBounds()) {
			layout.setOrientation(LinearLayout.VERTICAL);
		}else{
			layout.setOrientation(LinearLayout.HORIZONTAL);
		}
		// Runs after the counter view is bound, because startTimer writes the first label into it.
		startTimer();;


		return view;
	}
	private boolean localesWidthIsOutOfBounds(){
		String locale = Locale.getDefault().getLanguage();
		if (locale==null) return false;
		if (locale.equalsIgnoreCase("es")) 
			return true;
		return false;


	}
	@Override
	public void onStart() {

		super.onStart();

		almostthere_wrongnumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPreviousFragment();
			}		
		});
		// Leads to the same outcome as the timer finishing, without waiting for the countdown.
		almostthere_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Open.startPinActivation(getHolaActivity());
				getActivity().finish();

			}
		});		


	}
	/**
	 * Undoes the most recent back-stack transaction, so the user lands on whatever screen that
	 * transaction replaced.
	 */
	protected void gotoPreviousFragment() {
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		fm.popBackStack();
	}
	@Override
	public void onDestroy() {
		// Cancelling stops onFinish from launching PIN activation after this fragment is gone.
		// Nulling lets the next startTimer create a fresh timer.
		if(counter != null){
			counter.cancel();
			counter = null;
		}
		super.onDestroy();
	}

	private void startTimer() {

		//If a timer is still counting, leave it as it is and don't reset it.
		//Only start a new timer if there is none or the previous one has finished.
		if (counter == null || counter.isFinished)  {
			// With the default 30000 ms, (int)(30000/1000) = 30 goes into the formatted string
			// before the first tick arrives.
			String strMsg = String.format(getResources().getString(R.string.activation_is_sent_counter),(int)(countdownTimer/1000));
			almostthere_counter.setText(strMsg);

			counter = new MyCount(countdownTimer, 1000);
			counter.start(); 
		}

	}
	/**
	 * An inner class, so its callbacks use the label field of the fragment that created it.
	 * Because the instance is retained, onCreateView rebinds that field to each new view.
	 */
	public class MyCount extends CountDownTimer {

		public boolean isFinished = false;
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			isFinished = false;
		}

		@Override
		public void onFinish() {
			// Flag read by startTimer, so a finished timer is replaced rather than reused.
			isFinished = true;
			Open.startPinActivation(getHolaActivity());
			getSherlockActivity().finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates: 12500 ms left shows 12.
			String strMsg = String.format(getResources().getString(R.string.activation_is_sent_counter),(int)(millisUntilFinished/1000));
			almostthere_counter.setText(strMsg);
		}
	}
}
