// Stand-in for Play's in-app review: the request always succeeds and its review info is the intent of the
// store's page for this app, which launching opens.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class ReviewManager {

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<Intent> requestReviewFlow() {
        return new Task<>(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())), null);
    }

    public Task<Void> launchReviewFlow(Activity activity, Intent reviewInfo) {
        activity.startActivity(reviewInfo);
        return new Task<>(null, null);
    }
}
