package fr.telladex.werewolves3dandroidlib;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push notifications: the token goes to the game through a native call into its side, the library that
 * Werewolves3DAndroidLib loads.
 */
public class WWPushNotifications {

    public static native void OnPushNotificationsToken(String token);

    public static void retrievePushNotificationsToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful())
                OnPushNotificationsToken(task.getResult());
        });
    }
}
