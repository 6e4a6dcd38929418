// Stand-in for com.google.android.gms.ads.rewarded.RewardItem of Google Mobile Ads
// (play-services-ads), which cannot be had here: the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
