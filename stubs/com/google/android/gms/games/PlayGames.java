// Stand-in for the Play Games Services SDK's entry point.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }
}
