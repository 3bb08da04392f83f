/*
 * Keeps an integer tally per integer key in a sparse array that is created on first write. A key
 * never written reads as 0, and counts may go below zero; for example, addCount(3, 5) followed by
 * decreaseCount(3) leaves key 3 at 4.
 */
package com.talvaren.client.util;

import android.support.v4.util.SparseArrayCompat;

public class Counter {
	private SparseArrayCompat<Integer> mSparseArray;

	public Integer getCount(Integer typeIdentifier) {
		if (mSparseArray == null) {
			return 0;
		}
		Integer count = mSparseArray.get(typeIdentifier);
		if (count == null) {
			count = 0;
		}
		return count;
	}

	public void addCount(Integer typeIdentifier, int count) {
		if (mSparseArray == null) {
			mSparseArray = new SparseArrayCompat<Integer>();
		}
		Integer currentCount = mSparseArray.get(typeIdentifier);
		if (currentCount == null) {
			currentCount = count;
		} else {
			currentCount = currentCount.intValue() + count;
		}
		mSparseArray.put(typeIdentifier, currentCount);
	}

	public void increaseCount(Integer typeIdentifier) {
		addCount(typeIdentifier, 1);
	}

	public void decreaseCount(Integer typeIdentifier) {
		addCount(typeIdentifier, -1);
	}

	/**
	 * Clears entries but keeps the array, so later reads return 0.
	 */
	public void resetCounts() {
		if (mSparseArray != null) {
			mSparseArray.clear();
		}
	}
}
