// Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads (play-services-ads), which
// cannot be had here: a banner slot that never receives an ad, so it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** There is no ad network here: the request is accepted and the banner stays empty. */
    public void loadAd(AdRequest adRequest) {
    }
}
