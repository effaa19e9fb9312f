/*
 * Reuses MainPagerAdapter's page handling with two layouts: index 0 is the memory page and index 1
 * the temperature page.
 */
package com.Meldebex.optimizerphone.adapter;

import android.support.v4.app.FragmentManager;

import com.Meldebex.optimizerphone.R;

/**
 * The home screen's second pager: the memory page and the temperatures page.
 */
public class SecondPagerAdapter extends MainPagerAdapter
{
    public SecondPagerAdapter(FragmentManager fm)
    {
        super(fm, R.layout.page_memory, R.layout.page_temperature);
    }
}
