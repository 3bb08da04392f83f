/*
 * Base fragment for one kind of search result. It shows results either as a scrollable ListView
 * fed by an adapter, or as a LinearLayout of cards capped at a maximum count. The static factory
 * stores the maximum count and a header flag in the arguments. isDisplayingAList reads the count
 * back, so onCreateView inflates and binds the matching layout. Each bind method installs its own
 * DynamicListInterface in mAdder, letting setResults work the same in both modes. onCreate builds
 * the adapter and contact-photo loader that binding relies on.
 */
package com.talvaren.client.search;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.talvaren.client.R;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.search.fragment.ContactSearchFragment;
import com.talvaren.client.search.fragment.ConversationSearchFragment;
import com.talvaren.client.search.fragment.MessagesSearchFragment;
import com.talvaren.client.search.fragment.adapter.BaseSearchAdapter;
import com.talvaren.client.ui.fragment.HolaFragment;
import com.talvaren.client.util.ContactUtils;
import com.talvaren.client.util.WidgetUtils;

import java.util.List;
import java.util.Locale;

public abstract class SearchBaseFragment<ResultItem> extends HolaFragment implements SearchView.OnQueryTextListener {

	/**
	 * Only one of mList or mLinear is bound per instance, depending on isDisplayingAList.
	 */
	private ListView mList;
	private TextView mEmpty;
	/**
	 * Latest query text, kept across instance-state saves and returned by getSearchQuery.
	 */
	private String mQuery;
	private BaseSearchAdapter<ResultItem> mAdapter;
	private static final String ARG_QUERY = "talvaren:query";
	private LinearLayout mLinear;
	private SearchResultHeader mHeaderView;
	/**
	 * Set by whichever bind method runs in onCreateView; setResults called before that would hit a
	 * null here.
	 */
	private DynamicListInterface<ResultItem> mAdder;
    private View mProgress;
	protected ImageLoader mImageLoader;

	public static final int RESULT_TYPE_CONVERSATION = 0;
	public static final int RESULT_TYPE_MESSAGES = 1;
	public static final int RESULT_TYPE_CONTACTS = 2;
	/**
	 * Holds true when the header should be visible; it is read with a default of true.
	 */
	private static final String KEY_SHOW_HEADER = "talvaren:hide_searchHeader";
    static final String KEY_ELEMENT_COUNT = "com.talvaren.client.max_elements";
    static final String KEY_ALLOW_SCROLL = "com.talvaren.client.allow_scroll";

	/**
	 * Return a fragment of the requested type that displays all of its results.
	 * @param type
	 */
	@SuppressWarnings("rawtypes")
	public static Fragment createSearchFragment(int type) {
		// -1 means no limit, which selects list mode.
		return createSearchFragment(type, -1);
	}

	/**
	 * Leave always showing the result header with the indicator so that it is homogeneous
	 * @param type
	 * @param maxResultItem
	 */
	@SuppressWarnings("rawtypes")
	public static Fragment createSearchFragment(int type, int maxResultItem) {
		return createSearchFragment(type, true, maxResultItem);
	}

	@SuppressWarnings("rawtypes")
	public static Fragment createSearchFragment(int type, boolean displaySearchHeader) {
		return createSearchFragment(type, displaySearchHeader, -1);
	}

    /**
     * Return a fragment of the requested type. If maxResultItem is not positive the fragment
     * displays all its results in a list, otherwise it limits its results and reports how many
     * more there would have been.
     *
     * @param type
     * @param displaySearchHeader
     * @param maxResultItem
     */
    @SuppressWarnings("rawtypes")
    public static Fragment createSearchFragment(int type, boolean displaySearchHeader, int maxResultItem){
        // Values from -1 upward are accepted. Both -1 and 0 give list mode, since any count of 0
        // or less is treated as a list.
        if(maxResultItem < -1)
            throw new RuntimeException("SearchBaseFragment cannot load negative amount of elements");

		Fragment fragment;
		// Each type constant maps to one concrete subclass; any other value throws.
		switch (type) {

		case RESULT_TYPE_CONVERSATION:
			fragment = new ConversationSearchFragment();
			break;

		case RESULT_TYPE_MESSAGES:
			fragment = new MessagesSearchFragment();
			break;

		case RESULT_TYPE_CONTACTS:
			fragment = new ContactSearchFragment();
			break;

		default:
			throw new IllegalArgumentException("Invalid SearchFragment type "+type);
		}
		Bundle args = new Bundle();
		args.putInt(KEY_ELEMENT_COUNT, maxResultItem);
		args.putBoolean(KEY_SHOW_HEADER, displaySearchHeader);
		fragment.setArguments(args);
		return fragment;
	}

	protected int getMaxResults() {
		// In list mode this returns the stored -1 or 0 rather than a real limit.
		return getArguments().getInt(KEY_ELEMENT_COUNT);
	}

	protected SearchResultAdapter<ResultItem> getAdapter() {
		return mAdapter;
	}

	protected void setSearchResults(SearchResults<ResultItem> resultSet) {
		mAdder.setData(resultSet);
	}

    protected SearchResultHeader getSearchResultHeader(){
        return mHeaderView;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_QUERY, mQuery);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built here, before onCreateView, so bindListView can attach it and
		// receive the image loader set below.
		mAdapter = constructListViewAdapter();
		if (savedInstanceState != null) 
			mQuery = savedInstanceState.getString(ARG_QUERY);
		
		// Loader sized to the contact icon dimension. Its data objects must be contact ids as
		// Long, because processBitmap casts them.
		mImageLoader = new ImageLoader(getActivity(), getActivity().getResources()
				.getDimensionPixelSize(R.dimen.ic_contact_size)) {

			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhotoThumbnail((Long) data, getImageSize());
			}

			private Bitmap loadContactPhotoThumbnail(Long data, int imageSize) {
				// Once the fragment is detached, getActivity can be null, so no thumbnail is
				// loaded and null is returned.
				if(isAdded())
					return ContactUtils.getContactThumbnail((Long)data, 
							getActivity().getContentResolver(), imageSize, imageSize);
				else
					return null;
			}
		};
		mImageLoader.setLoadingImage(R.drawable.ic_contact);
		mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);
		mAdapter.setImageLoader(mImageLoader);
	}

	public boolean isDisplayingAList() {
		// A missing count reads as 0 and gives list mode. For example, 3 gives the linear card
		// layout and -1 gives the list.
		return (getArguments().getInt(KEY_ELEMENT_COUNT, 0) <= 0);
	}

	protected ViewGroup getViewGroup() {
		return (isDisplayingAList() ? mList : mLinear);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if(isDisplayingAList()) {
			view = inflater.inflate(R.layout.fragment_search_list, container, false);
			bindListView(view);
		} else {
			view = inflater.inflate(R.layout.fragment_search_linear, container, false);
			bindLinearLayout(view);
		}
		// The empty text is hidden at first; the bind methods decide when it shows.
		mEmpty.setVisibility(View.GONE);
		mHeaderView.setIndicatorLeft(getSearchIndicatorIcon());
		mHeaderView.setVisible(getArguments().getBoolean(KEY_SHOW_HEADER, true));
        // Results container stays hidden until results are set
        getViewGroup().setVisibility(View.GONE);
		return view;
	}

	private void bindLinearLayout(View view) {
		// In linear mode the header wraps only the search_header subview, whereas list mode wraps
		// the whole root view.
		mHeaderView = new SearchResultHeader(view.findViewById(R.id.search_header));
		mHeaderView.setTitle(getSearchTitle());
		mLinear = (LinearLayout) view.findViewById(R.id.results_container);
		mEmpty = (TextView) view.findViewById(android.R.id.empty);
		mAdder = new DynamicListInterface<ResultItem>() {

			@Override
			public void setData(SearchResults<ResultItem> dataz) {
				// Every call clears and rebuilds all card views, so results are replaced, not
				// appended.
				mLinear.setVisibility(View.GONE);
				mLinear.removeAllViews();
								
				// A null result set is treated as empty: the empty text shows and the remaining
				// count is 0.
				int dataSize = (dataz!=null)?dataz.getResultCount():0;
				int remainingResults = 0;
				if(dataSize > 0) {
					List<ResultItem> data = dataz.getResults();;
					
					int totalSize = dataz.getTotalCount();
					// For example, a total of 12 with 3 shown makes the header report 9 remaining.
					remainingResults = totalSize - dataSize;

                    int dividerHeight = getResources().getDimensionPixelSize(R.dimen.card_spacing_vertical);
                    // Half the spacing goes on each inner edge. With 8px spacing, adjacent cards
                    // are 8px apart and the outer edges of the first and last cards get no extra
                    // margin.
                    int coreMinimumMargin = dividerHeight / 2;

					for(int i = 0; i < dataSize ; i++) {
                        // Declared final so the click listener below captures this exact item.
                        final ResultItem dat = data.get(i);
						View newView = getResultView(dat);

						// Same layout params for every result so they are spaced uniformly
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );

                        if(i != 0)
						    params.topMargin += coreMinimumMargin;

                        if(i != dataSize - 1)
                            params.bottomMargin += coreMinimumMargin;

                        newView.setLayoutParams(params);

						newView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								onResultItemClicked(v, dat);
							}
						});
						
						// Give each result view its own id
						newView.setId(WidgetUtils.generateViewId());
						
						mLinear.addView(newView);
					}	
					
					mEmpty.setVisibility(View.GONE);
				} else {
					mEmpty.setVisibility(View.VISIBLE);
				}
				
				// The container is made visible even when empty, so the empty text inside it can
				// show.
				mLinear.setVisibility(View.VISIBLE);	
				setRemainingCount(remainingResults);
			}
		};
	}

	/**
	 * Overridable so subclasses can change how the remaining count is shown.
	 */
	protected void setRemainingCount(int remainingResults) {
		mHeaderView.setRemainingCount(remainingResults);
	}

    protected void setProgressVisibility(boolean isVisible){
        // mProgress is bound only in list mode, so in linear mode this call does nothing.
        if(mProgress != null){
            if(isVisible){
                mProgress.setVisibility(View.VISIBLE);
            }else{
                mProgress.setVisibility(View.GONE);
            }
        }
    }
	
	private void bindListView(View rootView) {
		mEmpty = (TextView) rootView.findViewById(android.R.id.empty);
		mList = (ListView)rootView.findViewById(android.R.id.list);
		mProgress = rootView.findViewById(android.R.id.progress);
		mHeaderView = new SearchResultHeader(rootView);
		mHeaderView.setTitle(getSearchTitle());
		// The header starts at zero remaining until results arrive.
		setRemainingCount(0);
		
		mList.setAdapter(mAdapter);
		
		mAdder = new DynamicListInterface<ResultItem>() {

			@Override
			public void setData(SearchResults<ResultItem> data) {
				// List mode hands the whole set to the adapter and does not update the remaining
				// count.
				mAdapter.setResults(data);
			}
			
		};
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// List positions include header views, so they are shifted to index into the
				// adapter.
				final ResultItem data = mAdapter.getItem(position - mList.getHeaderViewsCount());
				onResultItemClicked(view, data);
			}
		});
		
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses only during a fling and resumes on any other scroll state,
				// which avoids decoding photos for rows that fly past.
				if(scrollState == SCROLL_STATE_FLING)
					mImageLoader.setPauseWork(true);
				else
					mImageLoader.setPauseWork(false);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		// The ListView shows mEmpty by itself whenever the adapter has no items.
		mList.setEmptyView(mEmpty);
	}
	
	/**
	 * Override to get notified when a result item is clicked.
	 * @param view
	 * @param item
	 */
	protected void onResultItemClicked(View view, ResultItem item) {
		
	}

	/**
	 * Subscribers should call this each time a result set was found.
	 * @param dat
	 */
	public void setResults(SearchResults<ResultItem> dat) {
		// Works the same in both modes through mAdder, but only after onCreateView has run.
		mAdder.setData(dat);
	}
	
	protected abstract BaseSearchAdapter<ResultItem> constructListViewAdapter();
	protected abstract View getResultView(ResultItem dat);
	
	private CharSequence getSearchTitle() {
		return getString(getSearchTitleRes());
	}
	
	public abstract int getSearchIndicatorIcon();
	public abstract int getSearchIndicatorDetailsIcon();
	
	public abstract int getSearchTitleRes();
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default behavior.
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Storing the query lets it be saved with the instance state. The empty text is also
		// refreshed here so it always names the current query.
		mQuery = newText;
		mEmpty.setText(getEmptyStringText(newText));
		return false;
	}

	/**
	 * Override to provide custom display text. The format receives the lowercased
	 * search title and the query.
	 * @param newText
	 */
	protected CharSequence getEmptyStringText(String newText) {
		final String formated = getString(R.string.no_matches_found);
		// For example, the title "Contacts" and query "ann" pass "contacts" and "ann" to the
		// format. Locale.US keeps the lowercasing independent of device locale rules.
		return String.format(formated, getSearchTitle().toString().toLowerCase(Locale.US), newText);
	}
	
	protected String getSearchQuery() {
		return mQuery;
	}
}
