/*
 * Keeps a position-to-fragment map beside a FragmentStatePagerAdapter with a fixed page count, so
 * callers can reach the live fragment for a page. instantiateItem records each fragment it hands
 * to the pager, destroyItem drops it, and getFragment looks it up.
 */
package com.talvaren.client.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class FragmentStateReferenceAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only the pages the pager currently keeps instantiated, keyed by page position.
     */
    private SparseArray<Fragment> mPageReferences;
    private final int pageCount;

    public FragmentStateReferenceAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
        mPageReferences = new SparseArray<>(pageCount);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Empties and then drops the map; afterwards getFragment returns null for every position and
     * destroyItem skips the removal.
     */
    public void releaseReferences()
    {
        mPageReferences.clear();
        mPageReferences = null;
    }

    public Fragment getFragment(int pos)
    {
        return mPageReferences == null ?
                null : mPageReferences.get(pos);
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position )
    {
        // Whatever fragment the superclass returns for this position replaces any earlier entry,
        // so the map holds the one the pager is showing.
        Object obj = super.instantiateItem( container, position );
        if( obj != null )
        {
            mPageReferences.put(position, (Fragment) obj );
        }
        return obj;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object )
    {
        if( mPageReferences != null )
        {
            mPageReferences.remove(position);
        }
        super.destroyItem( container, position, object );
    }
}
