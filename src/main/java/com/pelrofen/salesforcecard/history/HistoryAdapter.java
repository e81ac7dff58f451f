/*
 * Supplies the history pager with two HistoryDetailFragment pages, numbered 0 and 1. Both are
 * built once in the constructor with the same select flag, and the same objects are handed back on
 * every getItem call.
 */
package com.pelrofen.salesforcecard.history;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class HistoryAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments = new Fragment[2];

    public HistoryAdapter(Context context, FragmentManager fm, boolean isSelect) {
        // With this behaviour only the page on screen reaches the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        fragments[0] = HistoryDetailFragment.newInstance(0, isSelect);
        fragments[1] = HistoryDetailFragment.newInstance(1, isSelect);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 and 1 would throw, but getCount keeps the pager within that range.
        return fragments[position];
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Every position gets an empty title because HistoryFragment sets the visible labels on
        // its own TextViews.
        switch (position) {
            case 0:
                return "";
            case 1:
                return "";
        }
        return "";
    }

    @Override
    public int getCount() {
        return 2;
    }
}
