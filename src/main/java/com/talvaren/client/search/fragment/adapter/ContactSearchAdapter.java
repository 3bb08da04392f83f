/*
 * Renders one contact search result per row: display name, phone type label, phone number and
 * avatar. The name is bolded where the query matches it, and the number is bolded only if the name
 * did not match. The avatar shows whether the number is registered, and its photo comes from the
 * image loader set through setImageLoader.
 */
package com.talvaren.client.search.fragment.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.search.DetailedPhoneContact;
import com.talvaren.client.widget.HOLAAvatar;

public class ContactSearchAdapter extends BaseSearchAdapter<DetailedPhoneContact> {
    /**
     * Holds the row's child views so that bindView skips findViewById lookups. It is stored as the
     * row's tag.
     */
    private static class ViewHolder {
        private TextView mDisplay;
        private TextView mLabel;
        private HOLAAvatar mAvatar;
        public TextView mAddress;
    }
    
    /**
     * Must be set through setImageLoader before the first bindView, which calls it without a null
     * check.
     */
    private ImageLoader mImageLoader;
    private Resources mRes;

    public ContactSearchAdapter(Context context) {
        super(context);
        
        mRes = context.getResources();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View newView(LayoutInflater inflater, Context context, ViewGroup parent) {
        ViewHolder vh = new ViewHolder();
        // Inflated with a null root, so the root's layout params from XML are not applied here.
        View view = inflater.inflate(R.layout.row_searchresult_contacts, null, false);
        vh.mAvatar = (HOLAAvatar) view.findViewById(R.id.result_avatar);
        vh.mDisplay = (TextView) view.findViewById(R.id.result_displayname);
        vh.mLabel = (TextView) view.findViewById(R.id.result_phone_type);
        vh.mAddress = (TextView) view.findViewById(R.id.result_address);
        view.setTag(vh);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(View view, Context context, DetailedPhoneContact item, CharSequence query) {
        ViewHolder vh = (ViewHolder) view.getTag();
        boolean match = markName(vh.mDisplay, item.getDisplayName(), query);
        String label = item.getLabel(mRes);
        // Visibility is set in both branches because recycled rows keep the state of their
        // previous contact.
        if (TextUtils.isEmpty(label))
            vh.mLabel.setVisibility(View.GONE);
        else {
            vh.mLabel.setText(item.getLabel(mRes));
            vh.mLabel.setVisibility(View.VISIBLE);
        }
        
        String number = item.getPhoneNumber();
        String display = item.getDisplayName();
        // The number line shows only when a display name exists and differs from the number. A
        // contact named "Anna" shows her number, while one whose display name is its own number
        // shows it once.
        if (!TextUtils.isEmpty(display) && !number.equals(display)) {
            vh.mAddress.setVisibility(View.VISIBLE);
            vh.mAddress.setText(number);
            
            // When the name already matched, the number stays plain, so at most one field is
            // highlighted.
            if (!match)
                markAddress(vh.mAddress, number, query);
                
        } else {
            vh.mAddress.setVisibility(View.GONE);
        }
        
        vh.mAvatar.setRegistered(item.isRegisteredNumber());
        mImageLoader.loadImage(item.getContact().getContactID(), vh.mAvatar);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageLoader(ImageLoader mImageLoader) {
        this.mImageLoader = mImageLoader;
    }
}
