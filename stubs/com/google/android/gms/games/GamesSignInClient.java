// Stand-in for the Play Games Services sign-in client on a device whose player is signed in: server access gives
// an auth code made for the server client id that it asks for.
package com.google.android.gms.games;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {

    public Task<AuthenticationResult> signIn() {
        return new Task<>(new AuthenticationResult(true), null);
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return new Task<>("4/" + Base64.encodeToString(serverClientId.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), null);
    }
}
