package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ViewPager whose animated page changes scroll slower. It lives in ViewPager's package to reach
 * the package-private setCurrentItemInternal.
 */
public class SmoothViewPager extends ViewPager {

    /**
     * The lowest velocity, so ViewPager gives the scroll its longest settle duration.
     */
    private static final int SLOW_VELOCITY = 1;

    public SmoothViewPager(Context context) {
        super(context);
    }

    public SmoothViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (smoothScroll) {
            setCurrentItemInternal(item, true, false, SLOW_VELOCITY);
        } else {
            super.setCurrentItem(item, false);
        }
    }
}
