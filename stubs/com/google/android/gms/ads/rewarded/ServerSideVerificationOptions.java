// Stand-in for Google Mobile Ads: what the ad server hands back on a reward, under the short names that the app
// calls: c() sets the user id, b() the custom data.
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {

    private final String userId;
    private final String customData;

    private ServerSideVerificationOptions(String userId, String customData) {
        this.userId = userId;
        this.customData = customData;
    }

    public static class Builder {

        private String userId;
        private String customData;

        public Builder c(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder b(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(userId, customData);
        }
    }
}
