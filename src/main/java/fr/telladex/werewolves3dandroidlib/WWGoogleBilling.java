package fr.telladex.werewolves3dandroidlib;

/**
 * Store results for the game: native calls into its side, the library that Werewolves3DAndroidLib loads.
 */
public class WWGoogleBilling {

    // Pairs of product id and formatted price.
    public static native void OnProductIds(String[] values);

    public static native void OnProductPurchased(String purchaseJson);

    public static native void OnProductPending();
}
