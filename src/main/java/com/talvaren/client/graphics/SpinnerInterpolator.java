/*
 * Turns smooth animation progress into frameCount discrete steps.
 */
package com.talvaren.client.graphics;

import android.view.animation.Interpolator;

public class SpinnerInterpolator implements Interpolator
{
    private final int frameCount;

    public SpinnerInterpolator(int frameCount)
    {
        this.frameCount = frameCount;
    }

    @Override
    public float getInterpolation(float input) {
        // With frameCount 8, input 0.3 gives floor(2.4)/8 = 0.25.
        return (float) Math.floor(frameCount * input) / frameCount;
    }
}
