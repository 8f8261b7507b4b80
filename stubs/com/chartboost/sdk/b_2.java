// Stand-in for the Chartboost ads SDK's back-press hook (its short name as the app calls it): no ad is ever on
// screen here, so it never takes the back press.
package com.chartboost.sdk;

public class b_2 {

    public static boolean g() {
        return false;
    }
}
