/*
 * Supplies the pages of an extras keyboard to a ViewPager, with pageOrder deciding which page type
 * appears at each position. Smiley pages forward the chosen smiley's character, and backspace
 * presses, to the ExtrasKeyboardInterface set through setOnActionSelectedListener.
 */
package com.talvaren.client.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talvaren.client.entity.SmileyEntry;
import com.talvaren.client.ui.dialog.ExtrasKeyboardDialog;
import com.talvaren.client.ui.fragment.SmileysPageFragment;

import java.util.List;

public class KeyBoardPagesAdapter extends FragmentPagerAdapter {

    public static final int PAGE_SMILEY = 0;
    protected static final String TAG = "KeyBoardPagesAdapter";

    private ExtrasKeyboardDialog.ExtrasKeyboardInterface mActions;

    public void setOnActionSelectedListener(
            ExtrasKeyboardDialog.ExtrasKeyboardInterface actions) {
        mActions = actions;

    }

    /**
     * Holds the page type for each position, and getCount is its size. The caller's list is kept
     * as given, not copied, so changing it changes the pages.
     */
    List<Integer> pageType;

    public KeyBoardPagesAdapter(FragmentManager fm, List<Integer> pageOrder) {
        super(fm);

        pageType = pageOrder;
    }

    @Override
    public Fragment getItem(int position) {
        // Only PAGE_SMILEY is handled in the switch.
        Integer pos = pageType.get(position);
        Fragment result = null;
        switch (pos) {
            case PAGE_SMILEY:
                final SmileysPageFragment fragment = SmileysPageFragment
                        .newInstance();
                result = fragment;
                fragment.setOnSmileysPageListener(new SmileysPageFragment.SmileysPageListener() {
                    @Override
                    public void onSmileySelected(SmileyEntry smileyPressed) {
                        // mActions is read when the event fires, so a listener set after the page
                        // was created still receives it, and a null listener drops the event.
                        if (mActions != null) {
                            mActions.onTextSelected(fragment,
                                    smileyPressed.character);
                        }
                    }

                    @Override
                    public void onBackspacePressed() {
                        if (mActions != null) {
                            // Each backspace press is reported as removing one character.
                            mActions.onTextRemoved(fragment, 1);
                        }

                    }
                });
                break;
        }

        return result;
    }

    @Override
    public int getCount() {
        return pageType.size();
    }

}
