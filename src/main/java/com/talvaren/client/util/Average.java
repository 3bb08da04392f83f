/*
 * Running mean of float samples; 0 until the first add.
 */
package com.talvaren.client.util;

public class Average {

	private int times;
	private float total;

	public float getAverage() {
		return times == 0 ? 0 : total / times;
	}

	public void add(float mpsF) {
		total += mpsF;
		times ++;
	}

}
