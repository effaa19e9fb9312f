/*
 * Supplies a fixed array of layout ids as pager pages, each wrapped in a PageFragment made on
 * demand. The public constructor gives the home screen's three pages; the protected varargs one
 * lets a subclass choose its own layouts.
 */
package com.Meldebex.optimizerphone.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.Meldebex.optimizerphone.R;

/**
 * The home screen's pages: Boost, Secure and Tools.
 */
public class MainPagerAdapter extends FragmentPagerAdapter
{
    private final int[] pages;

    public MainPagerAdapter(FragmentManager fm)
    {
        this(fm, R.layout.page_boost, R.layout.page_secure, R.layout.page_tools);
    }

    protected MainPagerAdapter(FragmentManager fm, int... pages)
    {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position)
    {
        // position must be below getCount. FragmentPagerAdapter calls this only when it holds no
        // fragment for that position yet.
        return PageFragment.newInstance(pages[position]);
    }

    @Override
    public int getCount()
    {
        return pages.length;
    }
}
