package fr.telladex.werewolves3dandroidlib;

/**
 * Sign-in results for the game: native calls into its side, the library that Werewolves3DAndroidLib loads.
 */
public class WWGoogleSignIn {

    // The token carries a leading control character that tells its provider.
    public static native void OnIdToken(String idToken);

    public static native void OnSignInFailed(String provider);
}
