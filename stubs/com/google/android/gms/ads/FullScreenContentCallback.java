// Stand-in for Google Mobile Ads' full-screen callback, under the short names that the app calls:
// c() when the ad is shown, a() when it is dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void a() {
    }

    public void c() {
    }
}
