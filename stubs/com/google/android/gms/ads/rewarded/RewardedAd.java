// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd of Google Mobile Ads
// (play-services-ads), which cannot be had here. A test plays the ad network: by default it has no
// ad, and load reports "no fill" to the callback on the main thread, as the real SDK does without
// an ad. For an ad unit a test put in `units` (with the server-side verification callback URL set
// for it, as in the AdMob console) a load waits for the network's answer until the test calls
// fill(). Shown, the ad plays to its end: the network calls the unit's callback URL with the
// options' custom data and user id (unsigned: no signature or key id), and the listener is told.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RewardedAd {

    /** The SDK's error code for a request that got no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    /** The ad units the network has ads for, each with its server-side verification callback URL. */
    public static final Map<String, String> units = new ConcurrentHashMap<>();

    /** The loads waiting for an ad, answered by fill(). */
    private static final List<Runnable> waiting = new ArrayList<>();

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            RewardedAdLoadCallback loadCallback) {
        Handler main = new Handler(Looper.getMainLooper());
        String callback = units.get(adUnitId);
        if (callback == null) {
            main.post(() -> loadCallback.onAdFailedToLoad(
                    new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show for " + adUnitId)));
            return;
        }
        synchronized (waiting) {
            waiting.add(() -> main.post(() -> loadCallback.onAdLoaded(new Served(adUnitId, callback))));
        }
    }

    /** The network answers the waiting loads: each gets an ad. */
    public static void fill() {
        synchronized (waiting) {
            waiting.forEach(Runnable::run);
            waiting.clear();
        }
    }

    public abstract void setServerSideVerificationOptions(ServerSideVerificationOptions options);

    public abstract void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener);

    /** An ad the network filled a load with. */
    private static class Served extends RewardedAd {
        private final String adUnitId;
        private final String callback;
        private ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder().build();

        Served(String adUnitId, String callback) {
            this.adUnitId = adUnitId;
            this.callback = callback;
        }

        @Override
        public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
            this.options = options;
        }

        @Override
        public void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
            String query = "ad_network=standin&ad_unit=" + encode(adUnitId) + "&custom_data=" + encode(options.customData)
                    + "&reward_amount=1&reward_item=reward&timestamp=" + System.currentTimeMillis()
                    + "&transaction_id=" + UUID.randomUUID() + "&user_id=" + encode(options.userId);
            // The verification comes from the network's server, apart from the app's own calls.
            new Thread(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(callback + "?" + query).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            new Handler(Looper.getMainLooper()).post(() -> onUserEarnedRewardListener.onUserEarnedReward(new RewardItem() { }));
        }

        private static String encode(String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }
}
