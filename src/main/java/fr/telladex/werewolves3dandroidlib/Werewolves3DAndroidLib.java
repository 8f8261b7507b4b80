/*
 * Runs the game's Android activity on top of the Unity player and bridges it to platform services:
 * two sign-in routes, in-app purchases, runtime permission results and audio-output tracking for
 * voice chat. Each flow starts from a public method or a lifecycle callback, and its results are
 * sent back through static calls on the WW* classes. Billing has a fixed order: billingClientStart
 * connects, a successful setup queries product details, the details response publishes prices and
 * then queries owned purchases. Purchases are only reported, never consumed here, until
 * finishTransaction is called with a purchase token. Two broadcast receivers keep the headphone
 * and Bluetooth flags current, and the speaker getters read them.
 */
package fr.telladex.werewolves3dandroidlib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Werewolves3DAndroidLib extends UnityPlayerActivity implements PurchasesUpdatedListener, ProductDetailsResponseListener, PurchasesResponseListener {
    static {
        // Runs once when the class loads, before any instance exists; if the native library cannot
        // be found, the class fails to load with an UnsatisfiedLinkError.
        System.loadLibrary("werewolves3dandroidlibcpp");
    }

    /**
     * Static handle to the activity, overwritten by each onCreate, so it points at the most
     * recently created instance.
     */
    public static Werewolves3DAndroidLib INSTANCE;

    /**
     * Request codes, matched against the codes returned in onRequestPermissionsResult and
     * onActivityResult to send each result to the right handler.
     */
    public final int RC_RECORD_AUDIO = 2;
    public final int RC_OPEN_SETTINGS = 3;
    public final int RC_POST_NOTIFICATIONS = 4;
    private CredentialManager credentialManager;
    private BillingClient billingClient;
    /**
     * Stays null until the first product details response, so purchase does nothing before then.
     */
    private List<ProductDetails> productDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any service setup, so code reaching the activity through INSTANCE finds it as
        // soon as onCreate has begun.
        INSTANCE = this;

        // Built on the thread running onCreate, so retried product queries are posted back to that
        // thread's looper.
        handler = new Handler();

        credentialManager = CredentialManager.create(this);

        // Both flags start false and change only in the receivers or in the Bluetooth probe below.
        bluetoothReceiver = new BluetoothReceiver();
        bluetoothConnected = false;
        // One receiver serves two actions; its onReceive tells them apart by the intent action.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        registerReceiver(bluetoothReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        headphonesReceiver = new HeadphonesReceiver();
        headphonesPlugged = false;
        registerReceiver(headphonesReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));

        // The initial Bluetooth headset probe runs only on API 31+ with BLUETOOTH_CONNECT granted;
        // in every other case bluetoothConnected stays false until a connection broadcast arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager.getAdapter() != null)
                    bluetoothConnected = bluetoothManager.getAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
            }
        }

        PlayGamesSdk.initialize(this);
        gamesSignInClient = PlayGames.getGamesSignInClient(this);

        FirebaseApp.initializeApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registrations in onCreate; every receiver registered there is
        // released here.
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(headphonesReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // billingClient is null until billingClientStart runs, so before that the resume-time
        // purchase check is skipped.
        if (billingClient != null)// Re-query purchases in case there are new ones
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings screen gives no permission result, so the permission is
        // checked directly, and only a grant is reported; a denial reports nothing.
        if (requestCode == RC_OPEN_SETTINGS) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                WWVoiceChat.OnPermissionRequest(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_RECORD_AUDIO) {
            // An empty grantResults array, which happens when the request is interrupted, reports
            // nothing to voice chat.
            if (grantResults.length > 0)
                WWVoiceChat.OnPermissionRequest(grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        if (requestCode == RC_POST_NOTIFICATIONS) {
            // The push token is fetched only when notification permission was granted; a denial or
            // an empty result is ignored.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                WWPushNotifications.retrievePushNotificationsToken();
        }
    }

    public void signIn(int provider) {
        // Provider 0 starts the Credential Manager flow and 1 starts the Play Games flow; any
        // other value is ignored without a callback.
        switch (provider) {
            case 0:// google signin
                googleSignIn();
                break;
            case 1:// play games signin
                playGamesSignIn();
                break;
        }
    }

    //1st signin method

    private void googleSignIn() {
        // The option is built with the server client id, so the ID token returned is issued for
        // that backend client.
        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(getServerClientId())
                        .build();

        // Create the Credential Manager request
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        credentialManager.getCredentialAsync(this, request, null, ContextCompat.getMainExecutor(this), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse getCredentialResponse) {
                Credential credential = getCredentialResponse.getCredential();
                // Check if credential is of type Google ID
                if (credential instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {

                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                    String idToken = googleIdTokenCredential.getIdToken();

                    // The two sign-in routes prefix their tokens with different characters, \3
                    // here and \5 in playGamesSignIn, so the receiver can tell which route
                    // produced the token.
                    WWGoogleSignIn.OnIdToken("\3" + idToken);
                }
            }

            @Override
            public void onError(GetCredentialException e) {
                // A user cancellation is silent, and every other error is reported as a Google
                // sign-in failure.
                if (!(e instanceof GetCredentialCancellationException)) {
                    WWGoogleSignIn.OnSignInFailed("Google");
                }
            }
        });
    }

    //2nd signin method

    private GamesSignInClient gamesSignInClient;

    /**
     * Two chained tasks: Play Games sign-in, then a server auth code request for
     * getServerClientId. A failed or unauthenticated first step reports nothing; only a failure of
     * the second step calls OnSignInFailed.
     */
    private void playGamesSignIn(){
        gamesSignInClient.signIn().addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                AuthenticationResult result = task.getResult();
                if (result.isAuthenticated()) {
                    // Continue with Play Games Services 
                    gamesSignInClient.requestServerSideAccess(getServerClientId(), false)
                            .addOnCompleteListener(accessTask -> {
                                if (accessTask.isSuccessful()){
                                    String serverAuthToken = accessTask.getResult();
                                    WWGoogleSignIn.OnIdToken("\5"+serverAuthToken);
                                }else WWGoogleSignIn.OnSignInFailed("Play Games");
                            });
                }
            }
        });
    }

    public void signOut() {
        credentialManager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, ContextCompat.getMainExecutor(this), new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void unused) {

            }

            @Override
            public void onError(@NonNull ClearCredentialException e) {

            }
        });
    }

    /**
     * This needs billingClientStart to have finished and product details to have arrived; an
     * unknown id or missing details returns silently. The first detail with a matching id is used.
     * The outcome comes back through onPurchasesUpdated.
     */
    public void purchase(String productId) {
        if (productDetails == null) {
            return;
        }

        ProductDetails product = null;
        for (ProductDetails productDetail : productDetails) {
            if (productDetail.getProductId().equals(productId)) {
                product = productDetail;
                break;
            }
        }

        if (product == null) {
            return;
        }

        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())).build();
        billingClient.launchBillingFlow(this, params);
    }

    public void finishTransaction(String purchaseToken) {
        // Consuming the token lets a one-time product be bought again and stops it from
        // reappearing in purchase queries.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, (billingResult, token) -> {

        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    WWGoogleBilling.OnProductPurchased(purchase.getOriginalJson());
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    WWGoogleBilling.OnProductPending();
            }
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    WWGoogleBilling.OnProductPurchased(purchase.getOriginalJson());
            }
        }
    }

    private Handler handler;

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        // Kept even when empty, and the response code is not checked. An empty list schedules
        // queryProductDetails again after 2000 ms, repeating until some details arrive.
        productDetails = list;
        if (productDetails.isEmpty()) {
            handler.postDelayed(this::queryProductDetails, 2000);
            return;
        }
        // Example with two products: the array has 4 slots, filled as id0, price0, id1, price1.
        String[] values = new String[productDetails.size() * 2];// pairs of product id, formatted price
        for (int i = 0; i < productDetails.size(); i++) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.get(i).getOneTimePurchaseOfferDetails();
            if (offerDetails == null)
                continue;
            values[i * 2] = productDetails.get(i).getProductId();
            values[i * 2 + 1] = offerDetails.getFormattedPrice();
        }

        WWGoogleBilling.OnProductIds(values);
        // Owned purchases are queried only after prices are sent, so the game learns prices before
        // purchases.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
    }

    public void billingClientStart() {
        // A second call is a no-op, so the client and its connection are set up at most once.
        if (billingClient != null) {
            return;
        }
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Product details are requested only after a successful setup; a failed setup
                // leaves productDetails null.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    queryProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Requests nine one-time (INAPP) products; the response goes to onProductDetailsResponse,
     * which may call this again through the handler.
     */
    private void queryProductDetails() {
        // Query for existing products available for sale.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(
                Arrays.asList(
                        QueryProductDetailsParams.Product.newBuilder().setProductId("0.5kcoins").setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("1k2coins").setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("2k5coins").setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("6k5coins").setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("fr.telladex.werewolves.vip2").setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("fr.telladex.werewolves.vip_lifetime").setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("fr.telladex.werewolves.vip_lifetime2").setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("fr.telladex.werewolves.coins1kprice").setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("fr.telladex.werewolves.coins5kprice").setProductType(BillingClient.ProductType.INAPP).build()
                )
        ).build();
        billingClient.queryProductDetailsAsync(params, this);
    }

    private BluetoothReceiver bluetoothReceiver;
    private boolean bluetoothConnected;
    private HeadphonesReceiver headphonesReceiver;
    private boolean headphonesPlugged;

    /**
     * The speaker is used only when neither wired headphones nor a Bluetooth headset is connected.
     */
    public boolean shouldEnableSpeaker() {
        return !headphonesPlugged && !bluetoothConnected;
    }

    public boolean isHeadphonesPlugged() {
        return headphonesPlugged;
    }

    /**
     * Wired headphones take priority: plugged headphones give false even with Bluetooth connected,
     * and otherwise the Bluetooth flag is returned.
     */
    public boolean isBluetoothAdapter() {
        return headphonesPlugged ? false : bluetoothConnected;
    }

    //Callbacks

    private class BluetoothReceiver extends BroadcastReceiver {

        /**
         * A missing state extra defaults to Integer.MIN_VALUE, which never equals STATE_CONNECTED,
         * so it counts as disconnected. SCO updates do not change the flag; they only refresh
         * audio routing when SCO audio connects.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                bluetoothConnected = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE) == BluetoothAdapter.STATE_CONNECTED;
                WWVoiceChat.updateAudioManager();
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // audio routed to bluetooth
                if (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, Integer.MIN_VALUE) == AudioManager.SCO_AUDIO_STATE_CONNECTED)
                    WWVoiceChat.updateAudioManager();
            }
        }
    }

    private class HeadphonesReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // State 1 means plugged; a missing extra defaults to 0, which counts as unplugged.
                headphonesPlugged = intent.getIntExtra("state", 0) == 1;
                WWVoiceChat.updateAudioManager();
            }
        }
    }

    private String getServerClientId() {
        // Only the exact package name fr.telladex.werewolves gets the release client id; any other
        // package name gets the debug id.
        return getApplicationContext().getPackageName().equals("fr.telladex.werewolves") ? "YOUR_RELEASE_SERVER_CLIENT_ID.apps.googleusercontent.com" : "YOUR_DEBUG_SERVER_CLIENT_ID.apps.googleusercontent.com";
    }
}
