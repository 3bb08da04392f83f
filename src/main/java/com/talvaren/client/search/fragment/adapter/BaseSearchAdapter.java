/*
 * A list adapter that holds one search result list and the query those results came from. getView
 * asks the subclass for newView only when no recycled row is given, then always calls bindView
 * with the item and the stored query. setResults replaces the whole list and notifies the list.
 * The three mark helpers bold the single range that SearchFinder locates in a text and report
 * whether a range was found. Subclasses use them from bindView, and a subclass that needs images
 * keeps its own loader by overriding setImageLoader.
 */
package com.talvaren.client.search.fragment.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.search.SearchFinder;
import com.talvaren.client.search.SearchResultAdapter;
import com.talvaren.client.search.SearchResults;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSearchAdapter<T> extends BaseAdapter implements SearchResultAdapter<T> {
    private final LayoutInflater mInflater;
    /**
     * Application context, passed by getView to newView and bindView.
     */
    private Context mContext;
    private List<T> mData;
    /**
     * Query of the last non-null results. getView passes it to bindView so rows mark that query.
     */
    private CharSequence mQuery;
    /**
     * A single span instance shared by every mark helper. It is bold unless the two-argument
     * constructor is given another style.
     */
    private final StyleSpan mStyle;

    public StyleSpan getMarkStyle() {
        return mStyle;
    }

    public BaseSearchAdapter(Context context) {
        this(context, new StyleSpan(Typeface.BOLD));
    }

    public BaseSearchAdapter(Context context, StyleSpan style) {
        mInflater = LayoutInflater.from(context);
        mContext = context.getApplicationContext();
        mData = new ArrayList<T>();
        mStyle = style;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids change whenever setResults changes the list.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Inflation happens only for a new row; a recycled row is reused and rebound.
        if (convertView == null) {
            convertView = newView(mInflater, mContext, parent);
        }

        bindView(convertView, mContext, mData.get(position), mQuery);
        return convertView;
    }

    public abstract View newView(LayoutInflater inflater, Context context, ViewGroup parent);

    public abstract void bindView(View view, Context context, T item, CharSequence query);

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResults(SearchResults<T> data) {
        // The list is emptied first. With null data or null results it stays empty, mQuery keeps
        // its previous value, and the list is still notified.
        if (mData != null) {
            mData.clear();
        }

        if (data != null && data.getResults() != null) {
            mQuery = data.getQuery();
            mData.addAll(data.getResults());
        }

        notifyDataSetChanged();
    }

    /**
     * @return true if found sequence, false instead
     * */
    public boolean markTextWithBold(TextView display, CharSequence text, CharSequence query) {
        boolean marked = true;
        // SearchFinder returns a start and end pair or the NO_INDECES sentinel, which is compared
        // by identity. For example, {5, 8} bolds characters 5 to 7, because the end is exclusive.
        int[] index = SearchFinder.indexOfText(text, query);
        if (index != SearchFinder.NO_INDECES) {
            SpannableString spannablecontent = new SpannableString(text);
            spannablecontent.setSpan(mStyle, index[0], index[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            display.setText(spannablecontent);
        } else {
            display.setText(text);
            // No match leaves the text plain and returns false, so callers can try another field.
            marked = false;
        }
        
        return marked;
    }
    
    public boolean markName(TextView textView, CharSequence text, CharSequence query) {
        boolean marked = true;
        // Same flow as markTextWithBold, but the range comes from indexOfName.
        int[] index = SearchFinder.indexOfName(text, query);
        if (index != SearchFinder.NO_INDECES) {
            SpannableString spannablecontent = new SpannableString(text);
            spannablecontent.setSpan(mStyle, index[0], index[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannablecontent);
        } else {
            textView.setText(text);
            marked = false;
        }
        
        return marked;
    }
    
    public boolean markAddress(TextView textView, CharSequence text, CharSequence query) {
        boolean marked = true;
        // Same flow, but the range comes from indexOfAddress.
        int[] index = SearchFinder.indexOfAddress(text, query);
        if (index != SearchFinder.NO_INDECES) {
            SpannableString spannablecontent = new SpannableString(text);
            spannablecontent.setSpan(mStyle, index[0], index[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannablecontent);
        } else {
            textView.setText(text);
            marked = false;
        }
        
        return marked;
    }
    
    /**
     * Does nothing here. ContactSearchAdapter and ConversationSearchAdapter override it to keep
     * the image loader their bindView calls.
     */
    public void setImageLoader(ImageLoader mImageLoader) {}
}
