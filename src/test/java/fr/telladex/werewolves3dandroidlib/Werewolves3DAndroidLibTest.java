/*
 * Checks Werewolves3DAndroidLib, the activity behind the WW classes, under Robolectric: shadows
 * replace the native methods of those four classes so that everything sent to the game lands, in
 * order, in the static calls list. Extra shadows make credential sign-in fail, refuse Play Games
 * server access, or, through PaidStore, make the store pay. Tests start the activity, call its
 * public methods or send it broadcasts and permission results, and then run the main looper where
 * results come through posted work.
 */
package fr.telladex.werewolves3dandroidlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.CancellationSignal;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.tasks.Task;

import fr.telladex.werewolves.PaidStore;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The four native-side shadows are active in every test; a test that needs another shadow names it
 * in its own Config, alongside these.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Werewolves3DAndroidLibTest.Game.class, Werewolves3DAndroidLibTest.Store.class,
        Werewolves3DAndroidLibTest.Voice.class, Werewolves3DAndroidLibTest.Push.class})
public class Werewolves3DAndroidLibTest {

    // What reaches the game through the WW classes' native methods.
    static final List<String> calls = new CopyOnWriteArrayList<>();

    // Sign-in results as the game receives them.
    @Implements(WWGoogleSignIn.class)
    public static class Game {
        @Implementation
        protected static void OnIdToken(String idToken) {
            calls.add("OnIdToken " + idToken);
        }

        @Implementation
        protected static void OnSignInFailed(String provider) {
            calls.add("OnSignInFailed " + provider);
        }
    }

    // Store results; the id and price array is recorded in its toString form, for example
    // "[2k5coins, 1,99 €]".
    @Implements(WWGoogleBilling.class)
    public static class Store {
        @Implementation
        protected static void OnProductIds(String[] values) {
            calls.add("OnProductIds " + Arrays.toString(values));
        }

        @Implementation
        protected static void OnProductPurchased(String json) {
            calls.add("OnProductPurchased " + json);
        }

        @Implementation
        protected static void OnProductPending() {
            calls.add("OnProductPending");
        }
    }

    @Implements(WWVoiceChat.class)
    public static class Voice {
        @Implementation
        protected static void OnPermissionRequest(boolean granted) {
            calls.add("OnPermissionRequest " + granted);
        }
    }

    @Implements(WWPushNotifications.class)
    public static class Push {
        @Implementation
        protected static void OnPushNotificationsToken(String token) {
            calls.add("OnPushNotificationsToken " + token);
        }
    }

    // Sign-in that fails with the error that a test sets.
    @Implements(CredentialManager.class)
    public static class FailingCredentials {
        /**
         * Set by the test before each signIn; the callback gets it through the executor the
         * library passes in.
         */
        static GetCredentialException error;

        @Implementation
        protected void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                          CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            executor.execute(() -> callback.onError(error));
        }
    }

    @Implements(GamesSignInClient.class)
    public static class NoServerAccess {
        @Implementation
        protected Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
            // A task that carries no result but holds an exception, so the Play Games sign-in path
            // goes to its failure branch.
            return new Task<>(null, new IllegalStateException("server access refused"));
        }
    }

    @Before
    public void setUp() {
        calls.clear();
        BillingClient.catalogue.clear();
        PaidStore.consumed.clear();
        // PaidStore.state is static and one test switches it to PENDING, so it is set back to
        // PURCHASED here.
        PaidStore.state = Purchase.PurchaseState.PURCHASED;
    }

    private static Werewolves3DAndroidLib start() {
        return Robolectric.buildActivity(Werewolves3DAndroidLib.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long receivers(Werewolves3DAndroidLib lib) {
        return shadowOf(lib.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getEnclosingClass() == Werewolves3DAndroidLib.class).count();
    }

    @Test
    public void launch() {
        ActivityController<Werewolves3DAndroidLib> controller = Robolectric.buildActivity(Werewolves3DAndroidLib.class).setup();
        // Starting the activity publishes it as the static INSTANCE that the WW classes use.
        assertSame(controller.get(), Werewolves3DAndroidLib.INSTANCE);
        // Three receivers are registered while running, and destroy unregisters all of them.
        assertEquals(3, receivers(controller.get()));
        controller.destroy();
        assertEquals(0, receivers(controller.get()));
    }

    @Test
    public void bluetoothHeadsetIsReadAtStartOnlyWithPermission() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // With the headset profile connected, the state is only picked up when BLUETOOTH_CONNECT
        // is granted before the activity starts.
        assertFalse(start().isBluetoothAdapter());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(start().isBluetoothAdapter());
    }

    @Test
    public void googleSignInSendsTheIdTokenAndSignOutClearsIt() {
        Werewolves3DAndroidLib lib = start();
        lib.signIn(0);
        idle();
        assertEquals(1, calls.size());
        // The token starts with character 3, the provider mark described on
        // WWGoogleSignIn.OnIdToken.
        assertTrue(calls.get(0).startsWith("OnIdToken \3"));
        // The second dot-separated segment is the token's claims, decoded from URL-safe Base64 so
        // the audience can be checked.
        String claims = new String(Base64.decode(calls.get(0).split("\\.")[1], Base64.URL_SAFE));
        assertTrue(claims.contains("\"aud\":\"YOUR_RELEASE_SERVER_CLIENT_ID.apps.googleusercontent.com\""));
        CredentialManager credentialManager = ReflectionHelpers.getField(lib, "credentialManager");
        // A credential is held after sign-in, and signOut clears it once the main looper has run.
        assertNotNull(ReflectionHelpers.getField(credentialManager, "handedOut"));
        lib.signOut();
        idle();
        assertNull(ReflectionHelpers.getField(credentialManager, "handedOut"));
    }

    @Test
    @Config(shadows = FailingCredentials.class)
    public void googleSignInErrorIsReportedButNotACancel() {
        Werewolves3DAndroidLib lib = start();
        FailingCredentials.error = new GetCredentialCancellationException("closed by the user");
        lib.signIn(0);
        idle();
        // A sign-in closed by the user is not reported; any other credential error sends
        // OnSignInFailed with "Google".
        assertEquals(List.of(), calls);
        FailingCredentials.error = new GetCredentialException("no account");
        lib.signIn(0);
        idle();
        assertEquals(List.of("OnSignInFailed Google"), calls);
    }

    @Test
    public void playGamesSignInSendsTheServerAuthCodeAndOtherProvidersNothing() {
        Werewolves3DAndroidLib lib = start();
        // Provider 2 sends nothing; provider 1 sends its token synchronously, without running the
        // looper.
        lib.signIn(2);
        lib.signIn(1);
        // The expected token is character 5, then "4/", then the server client id in URL-safe
        // Base64 with no padding and no line breaks.
        assertEquals(List.of("OnIdToken \5" + "4/" + Base64.encodeToString("YOUR_RELEASE_SERVER_CLIENT_ID.apps.googleusercontent.com".getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)), calls);
    }

    @Test
    @Config(shadows = NoServerAccess.class)
    public void playGamesServerAccessFailureIsReported() {
        start().signIn(1);
        // A refused server-side access request is reported with the provider name "Play Games".
        assertEquals(List.of("OnSignInFailed Play Games"), calls);
    }

    @Test
    public void billingSendsListedPricesOnceAndUnpaidFlowsNothing() {
        BillingClient.catalogue.put("fr.telladex.werewolves.vip2", "2,99 €");
        BillingClient.catalogue.put("0.5kcoins", "0,49 €");
        BillingClient.catalogue.put("6k5coins", null);
        BillingClient.catalogue.put("another.app.product", "1,00 €");
        Werewolves3DAndroidLib lib = start();
        // A purchase made before billingClientStart sends nothing.
        lib.purchase("0.5kcoins");
        lib.billingClientStart();
        // A second start sends no second product list.
        lib.billingClientStart();
        lib.purchase("0.5kcoins");
        lib.purchase("another.app.product");
        // The whole expected output is a single OnProductIds call: the other app's product and the
        // purchases of a listed or an unlisted id add nothing, since the default store pays for no
        // flow.
        assertEquals(List.of("OnProductIds [0.5kcoins, 0,49 €, null, null, fr.telladex.werewolves.vip2, 2,99 €]"), calls);
    }

    @Test
    public void emptyProductListIsAskedAgainAfterTwoSeconds() {
        Werewolves3DAndroidLib lib = start();
        // The catalogue is still empty when the product list is first fetched; the product is
        // added only afterwards.
        lib.billingClientStart();
        BillingClient.catalogue.put("2k5coins", "1,99 €");
        // Nothing is sent after 1900 ms, and the list is sent once 2000 ms have passed, so an
        // empty answer is fetched again after two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(List.of(), calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("OnProductIds [2k5coins, 1,99 €]"), calls);
    }

    @Test
    @Config(shadows = PaidStore.class)
    public void paidPurchasesReachTheGameAndAreConsumed() {
        BillingClient.catalogue.put("2k5coins", "1,99 €");
        ActivityController<Werewolves3DAndroidLib> controller = Robolectric.buildActivity(Werewolves3DAndroidLib.class).setup();
        Werewolves3DAndroidLib lib = controller.get();
        lib.billingClientStart();
        lib.purchase("2k5coins");
        // Only this flow returns a pending purchase, which the game sees as OnProductPending with
        // no JSON.
        PaidStore.state = Purchase.PurchaseState.PENDING;
        lib.purchase("2k5coins");
        PaidStore.state = Purchase.PurchaseState.PURCHASED;
        // The owned purchase reaches the game once after the product list, and once more after the
        // activity is paused and resumed.
        controller.pause().resume();
        lib.finishTransaction("owned");
        assertEquals(List.of("OnProductIds [2k5coins, 1,99 €]", "OnProductPurchased " + PaidStore.json("owned"),
                "OnProductPurchased " + PaidStore.json("bought"), "OnProductPending", "OnProductPurchased " + PaidStore.json("owned")), calls);
        // Nothing here is consumed without the game: only the token passed to finishTransaction is
        // consumed, while "bought" is not.
        assertEquals(List.of("owned"), PaidStore.consumed);
    }

    @Test
    public void permissionResultsReachTheGame() {
        Werewolves3DAndroidLib lib = start();
        String[] microphone = {Manifest.permission.RECORD_AUDIO};
        lib.onRequestPermissionsResult(lib.RC_RECORD_AUDIO, microphone, new int[] {PackageManager.PERMISSION_GRANTED});
        lib.onRequestPermissionsResult(lib.RC_RECORD_AUDIO, microphone, new int[] {PackageManager.PERMISSION_DENIED});
        // An empty result array is a request that was cancelled, and it sends nothing.
        lib.onRequestPermissionsResult(lib.RC_RECORD_AUDIO, microphone, new int[0]);
        // Coming back from the settings screen reports the microphone only once it has been
        // granted: the first return sends nothing, the second sends true.
        lib.onActivityResult(lib.RC_OPEN_SETTINGS, 0, null);
        shadowOf(lib.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        lib.onActivityResult(lib.RC_OPEN_SETTINGS, 0, null);
        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};
        // A denied notification permission sends nothing; a granted one fetches the push token,
        // which is the fourth call.
        lib.onRequestPermissionsResult(lib.RC_POST_NOTIFICATIONS, notifications, new int[] {PackageManager.PERMISSION_DENIED});
        lib.onRequestPermissionsResult(lib.RC_POST_NOTIFICATIONS, notifications, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("OnPermissionRequest true", "OnPermissionRequest false", "OnPermissionRequest true"), calls.subList(0, 3));
        assertEquals(4, calls.size());
        assertTrue(calls.get(3).matches("OnPushNotificationsToken \\S+"));
    }

    @Test
    public void audioRoutingFollowsHeadsetThenBluetooth() {
        Werewolves3DAndroidLib lib = start();
        AudioManager audioManager = lib.getSystemService(AudioManager.class);
        lib.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // With a wired headset plugged in, a Bluetooth connection is recorded but not used: the
        // headset takes the audio, with both the loudspeaker and SCO off.
        lib.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        idle();
        assertTrue(lib.isHeadphonesPlugged());
        assertFalse(lib.isBluetoothAdapter());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isBluetoothScoOn());
        // Unplugging the headset moves the audio to the connected Bluetooth device over SCO.
        lib.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertTrue(lib.isBluetoothAdapter());
        assertTrue(audioManager.isBluetoothScoOn());
        lib.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        idle();
        // With neither headset nor Bluetooth connected, the loudspeaker is used.
        assertTrue(lib.shouldEnableSpeaker());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isBluetoothScoOn());
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // A connected SCO audio state puts the mode back to in-communication, even after something
        // else has set it to normal.
        lib.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    }
}
