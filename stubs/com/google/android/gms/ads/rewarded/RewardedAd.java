// Stand-in for Google Mobile Ads' rewarded ad: it loads at once; showing it reports it shown, grants the reward
// (an amount of 1), then reports it dismissed on the main thread's next turn.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.util.function.Consumer;

public class RewardedAd {

    private FullScreenContentCallback callback;
    private ServerSideVerificationOptions options;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        loadCallback.onAdLoaded(new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void show(Activity activity, Consumer<Integer> rewardListener) {
        callback.c();
        rewardListener.accept(1);
        new Handler(Looper.getMainLooper()).post(callback::a);
    }
}
