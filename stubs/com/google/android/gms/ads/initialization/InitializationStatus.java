// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus of Google Mobile Ads
// (play-services-ads), which cannot be had here: the (empty) result of MobileAds.initialize.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
