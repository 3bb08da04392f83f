package com.talvaren.client.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talvaren.client.R;
import com.talvaren.client.entity.TourContent;
import com.talvaren.client.ui.DialogActivity;
import com.talvaren.client.ui.fragment.TourFragment;

/**
 * The product tour: one TourFragment page per feature.
 */
public class ProductTour extends DialogActivity {

    /**
     * Image, title and body of each page, in page order.
     */
    private static final int[][] PAGES = {
            { R.drawable.ic_sendvia_free, R.string.tour_title_free, R.string.tour_body_free },
            { R.drawable.ic_sendvia_hola, R.string.tour_title_paid, R.string.tour_body_paid },
            { R.drawable.ic_pm_schedule, R.string.tour_title_schedule, R.string.tour_body_schedule },
            { R.drawable.ic_stat_sync, R.string.tour_title_everywhere, R.string.tour_body_everywhere } };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_tour);

        ViewPager pager = (ViewPager) findViewById(R.id.tour_pager);
        pager.setAdapter(new TourAdapter(getSupportFragmentManager()));

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private static class TourAdapter extends FragmentPagerAdapter {

        TourAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final int[] page = PAGES[position];
            return TourFragment.newInstance(new TourContent(position, page[0], page[1], page[2]));
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }
    }
}
