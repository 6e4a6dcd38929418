// Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener of Google
// Mobile Ads (play-services-ads), which cannot be had here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
