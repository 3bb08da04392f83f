/*
 * Times code with System.nanoTime, records named laps, and writes results through one of four
 * Log-priority delegates chosen by setLevel. Nothing is logged until setEnabled(true), but laps
 * are recorded and strict limits are enforced regardless. dump reports the start time, the stop
 * time, the total duration and each lap's time since the previous lap. In strict mode, a lap
 * longer than the limit throws a RuntimeException.
 */
package com.talvaren.client.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class StopWatch {

	/**
	 * setLevel swaps mLogger among these delegates, so lap and dump never branch on the level.
	 */
	private static final StopWatchInterface LOGGER_DEBUG = new StopWatchInterface() {
		@Override
		public void log(String label, String msg) {
			Log.d(label, msg);
		}
	};

	private static final StopWatchInterface LOGGER_ERROR = new StopWatchInterface() {
		@Override
		public void log(String label, String msg) {
			Log.e(label, msg);
		}
	};

	private static final StopWatchInterface LOGGER_INFO = new StopWatchInterface() {
		@Override
		public void log(String label, String msg) {
			Log.i(label, msg);
		}
	};

	private static final StopWatchInterface LOGGER_VERBOSE = new StopWatchInterface() {
		@Override
		public void log(String label, String msg) {
			Log.v(label, msg);
		}
	};

	public static final int LEVEL_ERROR = Log.ERROR;
	public static final int LEVEL_DEBUG = Log.DEBUG;
	public static final int LEVEL_VERBOSE = Log.VERBOSE;
	public static final int LEVEL_INFO = Log.INFO;

	/**
	 * Holds 1,000,000, the number of nanoseconds in a millisecond; humanReadableTime divides by it
	 * to get milliseconds.
	 */
	public static final long NANOS_IN_SECOND = 1000000L;

	private boolean isRunning = false;
	private String mlabel;
	private long mStartTime, mStopTime;
	private ArrayList<Lap> mLaps;
	private boolean mReportEachLap = false;

	/**
	 * When isStrict is set, maxTime is a per-lap limit compared directly with the nanoTime
	 * difference. Otherwise maxTime stays Long.MIN_VALUE and is never compared.
	 */
	boolean isStrict = false;
	private long maxTime = Long.MIN_VALUE;
	/**
	 * nanoTime of the previous lap, or of start when there is no lap yet; each lap measures from
	 * it.
	 */
	private long lastTimestamp = 0;
	private boolean isEnabled = false;
	private int mLevel = LEVEL_VERBOSE;
	private StopWatchInterface mLogger = LOGGER_VERBOSE;

	private StopWatch() {
		mLaps = new ArrayList<Lap>();
	}

	public StopWatch(String logcatLabel, boolean liveReporting) {
		this.mlabel = logcatLabel;
		this.mLaps = new ArrayList<Lap>();
		this.mReportEachLap = liveReporting;
	}

	public StopWatch(String logcatLabel) {
		this(logcatLabel, false);
	}

	/**
	 * A throwIfMore of zero or less leaves strict mode off.
	 */
	public StopWatch(String logcatLabel, boolean liveReporting,
			long throwIfMore) {
		this(logcatLabel, liveReporting);
		this.isStrict = throwIfMore > 0;
		if (this.isStrict) {
			this.maxTime = throwIfMore;
		}
	}

	public void setReportEachLap(boolean value) {
		if (this.mReportEachLap != value) {
			mReportEachLap = value;
		}
	}

	/**
	 * Restarting a running watch calls reset first, which drops its laps. Starting a stopped watch
	 * keeps its earlier laps in the list.
	 */
	public void start() {
		if (this.isRunning) {
			this.reset();
		}
		this.isRunning = true;
		lastTimestamp = mStartTime = System.nanoTime();
	}

	/**
	 * Stopping an already stopped watch keeps the first stop time.
	 */
	public StopWatch stop() {
		if (this.isRunning) {
			mStopTime = System.nanoTime();
			this.isRunning = false;
		}

		return this;
	}

	/**
	 * The watch starts implicitly if needed, so the first lap is measured from that start.
	 */
	public StopWatch lap(String lapLabel) {
		if (!this.isRunning) {
			this.start();
		}

		long lap = System.nanoTime();
		long difference = lap - lastTimestamp;

		// The lap is recorded, and logged if enabled, before the strict check, so a lap that
		// throws still appears in the list. lastTimestamp does not advance in that case, so the
		// next lap measures from the same earlier point.
		this.mLaps.add(new Lap(lapLabel, lap));

		if (mReportEachLap && isEnabled) {
			mLogger.log(mlabel, "(" + lapLabel + "): "
					+ humanReadableTime(difference));
		}

		if (isStrict && difference > maxTime) {
			throw new RuntimeException("Lap (" + lapLabel + ") lasted for "
					+ difference + "ms (" + (difference - maxTime) + "ms more)!");
		}

		lastTimestamp = lap;

		return this;
	}

	/**
	 * Clears the laps and stops the watch without logging; the label, level, enabled flag and
	 * strict limit are kept.
	 */
	public StopWatch reset() {
		this.mLaps.clear();
		this.isRunning = false;
		this.mStartTime = Long.MIN_VALUE;
		this.mStopTime = Long.MIN_VALUE;
		return this;
	}

	/**
	 * Each lap line shows the time since the previous lap, with the first lap measured from
	 * mStartTime. While the watch is running, the total runs to the current nanoTime and no stop
	 * line is printed.
	 */
	public StopWatch dump() {

		if (!isEnabled) {
			return this;
		}

		mLogger.log(mlabel, " --- Stop Watch --- ");
		mLogger.log(mlabel, "StartedTime: " + mStartTime);

		final long stopTime;

		if (!this.isRunning) {
			stopTime = this.mStopTime;
			mLogger.log(mlabel, "StopTime: " + this.mStopTime);
		} else {
			stopTime = System.nanoTime(); // Use current time
		}

		mLogger.log(mlabel,
				"Lasted: " + humanReadableTime(stopTime - mStartTime));

		final int lapsSize = this.mLaps.size();
		if (lapsSize > 0) {
			long timeOfPrevLap = this.mStartTime;
			for (int i = 0; i < lapsSize; i++) {
				Lap lap = this.mLaps.get(i);
				StringBuilder str = new StringBuilder();
				str.append("Lap no." + i);
				if (!TextUtils.isEmpty(lap.label)) {
					str.append("(" + lap.label + ")");
				}

				str.append(": "
						+ humanReadableTime(lap.mLapTime - timeOfPrevLap));
				timeOfPrevLap = lap.mLapTime;

				mLogger.log(mlabel, str.toString());
			}
		}

		return this;
	}

	/**
	 * Uses integer division, so values truncate. For example, 2,500,000,000 ns gives 2500 ms,
	 * printed as "2500ms (2s)", and anything under one millisecond prints as "0ms".
	 */
	public static String humanReadableTime(long elapsedNano) {

		final long elapsedMs = elapsedNano / NANOS_IN_SECOND;

		String toReturn = "" + elapsedMs + "ms";

		if (elapsedMs >= 1000) {
			toReturn = toReturn + " (" + (elapsedMs / 1000) + "s)";
		}

		return toReturn;
	}

	public void setEnabled(boolean enabled) {
		if (enabled != this.isEnabled) {
			this.isEnabled = enabled;
		}
	}

	/**
	 * A value other than the four LEVEL constants is stored in mLevel but leaves the previous
	 * logger in place.
	 */
	public void setLevel(int info) {
		if (info != this.mLevel) {
			mLevel = info;

			if (info == LEVEL_DEBUG) {
				mLogger = LOGGER_DEBUG;
			} else if (info == LEVEL_ERROR) {
				mLogger = LOGGER_ERROR;
			} else if (info == LEVEL_VERBOSE) {
				mLogger = LOGGER_VERBOSE;
			} else if (info == LEVEL_INFO) {
				mLogger = LOGGER_INFO;
			}
		}
	}

	/**
	 * mLapTime is an absolute nanoTime, not a duration; lap and dump take differences between
	 * these values.
	 */
	private class Lap {

		String label;
		long mLapTime;

		private Lap(String label, long lapTime) {
			this.label = label;
			this.mLapTime = lapTime;
		}
	}

	private interface StopWatchInterface {
		void log(String label, String msg);
	}
}
