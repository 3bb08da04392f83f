/*
 * Shows a prices list filled from a cursor loader. onActivityCreated styles the list view, pads
 * the list and header, hides the header, shows the loading view and starts loader CONT_LOADER.
 * onLoadFinished swaps the cursor into the adapter, reveals the header once rows exist and hides
 * the loading view. setListShown is overridden so it toggles only the loading view.
 */
package com.talvaren.client.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.ui.adapter.PricesListAdapter;
import com.talvaren.client.ui.loader.PricesListLoader;
import com.talvaren.client.util.Utils;

public class PricesListFragment extends HolaListFragment implements LoaderManager.LoaderCallbacks<Cursor> 
{
	private PricesListAdapter mAdapter;
	/**
	 * Uses android.R.id.empty; its text is set to the no-data-connection message after a load
	 * finishes.
	 */
	private TextView Empty;
	/**
	 * Hidden until a load returns at least one row.
	 */
	private View Header;
	/**
	 * Visible while setListShown(false) is in effect.
	 */
	private View Loading;

	private static final String TAG = "PricesListFragment";

	/**
	 * Loader id used both to start the loader and by the callbacks.
	 */
	private static final int CONT_LOADER = 1;

	String mCurFilter;

	public static Fragment newInstance() 
	{
		Fragment f = new PricesListFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		
		View v = inflater.inflate(R.layout.fragment_prices_list, container, false);
		Empty = (TextView) v.findViewById(android.R.id.empty);
		this.Header = v.findViewById( R.id.prices_header );
		this.Loading = v.findViewById( R.id.prices_loading );
		   
		// Horizontal padding equals the activity margin; top and bottom padding are zero.
		int padding = this.getResources().getDimensionPixelSize( R.dimen.activity_horizontal_margin );
		v.setBackgroundResource(R.drawable.fragment_background);
		v.setPadding( padding, 0, padding, 0 );
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		mAdapter = new PricesListAdapter(getSherlockActivity());
		
		
		getListView().setFastScrollEnabled( true );
		getListView().setDrawingCacheEnabled( false );
		getListView().setBackgroundResource( 0 );
		getListView().setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
		getListView().setDivider( null );
		
		
		  float sizeInSp = 10;
		  // 10 sp converted to pixels for this display, for example 20 px at a scaled density of
		  // 2.0.
		  int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeInSp , getResources().getDisplayMetrics());
		  
		  float sizeInSp2 = 5;
		  int padding2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeInSp2 , getResources().getDisplayMetrics());
		  int bot_and_top_padding = padding + padding2;
		  
		  
		getListView().setPadding( padding, 0, padding , 0 );
		
		
		int bottomPadding = this.Header.getPaddingBottom();
		int topPadding = this.Header.getPaddingTop();
		int leftPadding = this.Header.getPaddingLeft();
		int rightPadding = this.Header.getPaddingRight();
	
		// The header keeps its other paddings, and its right padding grows by the value
		// Utils.getScrollBarSize returns for the list.
		this.Header.setPadding( leftPadding, topPadding, rightPadding + Utils.getScrollBarSize( this.getListView(), padding2), bottomPadding);
		
		
		this.Header.setVisibility( View.GONE );

		setListAdapter(mAdapter);
		
		// The loading view is shown until the first load finishes.
		setListShown(false);

		if (isAdded())
		{
		    // The loader is started only while the fragment is added.
		    Utils.startLoader(getLoaderManager(), CONT_LOADER, null, this);
		}
	}
	
	@Override
	public void setListShown( boolean shown )
	{
		
		// Overrides the list fragment's version: only the loading view changes, and the list
		// itself is not hidden or shown here.
		if ( shown )
		{
			this.Loading.setVisibility( View.GONE );
		}
		else
		{
			this.Loading.setVisibility( View.VISIBLE );
		}
	}
	
	@Override
	public void setListShownNoAnimation( boolean shown )
	{
		// Behaves exactly like setListShown; no animation is involved either way.
		this.setListShown( shown );
	}

	@Override
	public void onStart() 
	{
		super.onStart();    
	}

	@Override
	public void onResume() 
	{
		super.onResume();

	}

	/*
	 * Callbacks for the loaders
	 */


	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		return new PricesListLoader(getSherlockActivity());
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) 
	{
		// The empty text is set only once data arrives, so a load with no rows shows the
		// no-data-connection message.
		this.Empty.setText(this.getString(R.string.no_data_connection));
		mAdapter.swapCursor(newCursor);
		
		// The header is shown once rows exist and is never hidden again here.
		if (!mAdapter.isEmpty())
        {
            Header.setVisibility(View.VISIBLE);
        }

        // Both branches end in the same visibility change, since setListShownNoAnimation forwards
        // to setListShown.
        if (isResumed()) 
        {
            setListShown(true);
        } 
        else 
        {
            setListShownNoAnimation(true);
        }
		
		mAdapter.notifyDataSetChanged();
	}

	public void onLoaderReset(Loader<Cursor> arg0) 
	{
		// Dropping the cursor stops the adapter from reading it after the loader resets.
		mAdapter.swapCursor(null);
	}

}
