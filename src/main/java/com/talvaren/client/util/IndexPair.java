/*
 * Pairs a position with a long value and orders pairs by value alone, so sorting keeps each index
 * beside its value.
 */
package com.talvaren.client.util;

public class IndexPair implements Comparable<IndexPair>
{
	private int index;
	private long value;
	
	public IndexPair(int index, long value) {
		this.index = index;
		this.value = value;
	}
	
	@Override
	public int compareTo(IndexPair another) {
		// Explicit comparison avoids long subtraction overflow; equal values give 0 whatever the
		// indexes.
		return ((value > another.value) ? 1 : ((value == another.value) ? 0
				: -1));
	}
	
	public int getIndex() {
		return index;
	}
	
	public long getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}
	
}
