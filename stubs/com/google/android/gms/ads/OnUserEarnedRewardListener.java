// Stand-in for com.google.android.gms.ads.OnUserEarnedRewardListener of Google Mobile Ads
// (play-services-ads), which cannot be had here: told when a rewarded ad grants its reward.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
