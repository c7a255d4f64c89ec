// Stand-in for Google's Mobile Ads SDK, which no registry here serves: the banner is an empty view
// that the layouts hold, and no ad ever loads into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the request and checks nothing, where the SDK throws IllegalStateException if ad
     * size or unit ID is unset.
     */
    public void loadAd(AdRequest request) {
    }
}
