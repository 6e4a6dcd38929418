// Stand-in for com.google.android.gms.ads.LoadAdError of Google Mobile Ads (play-services-ads),
// which cannot be had here: why an ad failed to load.
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError(" + code + ", " + message + ")";
    }
}
