/*
 * Inflates the layout whose id newInstance stored in the fragment's arguments.
 */
package com.Meldebex.optimizerphone.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager page that shows one layout; its buttons reach the activity through android:onClick.
 */
public class PageFragment extends Fragment
{
    static PageFragment newInstance(int layout)
    {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        // The id lives in the arguments bundle, not a field, so a fragment the system recreates
        // after a restore still knows its layout.
        args.putInt("layout", layout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getArguments().getInt("layout"), container, false);
    }
}
