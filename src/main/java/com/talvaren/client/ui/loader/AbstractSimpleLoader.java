package com.talvaren.client.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loader of a list that a subclass makes in loadInBackground. The last list is delivered again on
 * start, a load runs when there is none or the content changed, and the list is dropped on reset.
 */
public abstract class AbstractSimpleLoader<T> extends AsyncTaskLoader<List<T>> {
    private List<T> mData;

    public AbstractSimpleLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            // A load finished after the reset; nobody will use it.
            return;
        }
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        mData = null;
    }
}
