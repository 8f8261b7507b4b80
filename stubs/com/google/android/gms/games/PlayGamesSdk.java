// Stand-in for the Play Games Services SDK: initialising has nothing to set up here.
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {

    public static void initialize(Context context) {
    }
}
