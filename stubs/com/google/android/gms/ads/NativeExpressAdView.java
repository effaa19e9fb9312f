/*
 * Extends plain View here, while the library's ad view is a ViewGroup.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's native express ad view, which no registry here serves: a plain
 * view that loads and shows no ad.
 */
public class NativeExpressAdView extends View {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
