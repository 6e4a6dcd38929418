// Stand-in for com.google.android.gms.ads.rewarded.ServerSideVerificationOptions of Google Mobile
// Ads (play-services-ads), which cannot be had here: the user id and custom data a rewarded ad
// would pass to the server-side verification callback.
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {

    final String userId;
    final String customData;

    private ServerSideVerificationOptions(String userId, String customData) {
        this.userId = userId;
        this.customData = customData;
    }

    public static class Builder {
        private String userId = "";
        private String customData = "";

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(userId, customData);
        }
    }
}
