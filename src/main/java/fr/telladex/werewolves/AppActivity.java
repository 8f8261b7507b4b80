/*
 * Hosts the game engine's activity and gives native code static @Keep entry points for ads, in-app
 * purchases, notifications, reviews, vibration, sound playback and live voice chat, with results
 * going back through the native send* and callback methods. onCreate stores the instance that most
 * static methods rely on, then starts ads, billing, a headset-plug receiver and a once-per-second
 * Bluetooth headset poll. Voice chat has two halves. startVocal captures 48 kHz mono 16-bit PCM on
 * a background thread and passes frames to sendRecord while speaking is set, and writeSpeakers
 * plays incoming frames through one AudioTrack per remote id; stopVocal ends both. Showing an ad
 * stops voice and sets vocalPending so the ad's a() callback can restart it.
 */
package fr.telladex.werewolves;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Last created activity; the static entry points reach it through this field, so they must not
     * be called before onCreate has set it.
     */
    private static AppActivity instance;

    /**
     * Interstitial that is ready to show, or null while loading or after its c() callback has
     * cleared it.
     */
    private InterstitialAd interstitialAd;

    /**
     * Rewarded ad that is ready to show, or null while loading or after its c() callback has
     * cleared it.
     */
    private RewardedAd rewardedAd;

    private BillingClient billingClient;

    /**
     * Product details from the last successful query; purchase looks up SKUs here and does nothing
     * while it is null.
     */
    private List<SkuDetails> skuDetails;

    /**
     * Set when an ad interrupts an open voice session, so the ad's a() callback knows to call
     * startVocal again and clear the flag.
     */
    private static boolean vocalPending;

    /**
     * Non-null while a capture session is open. The capture thread nulls it after releasing the
     * recorder, and play2d and writeSpeakers treat non-null as voice chat being active.
     */
    private static AudioRecord audioRecord;

    /**
     * One streaming AudioTrack per remote speaker id, created on that id's first frame in
     * writeSpeakers; null outside a voice session.
     */
    private static Map<Integer, AudioTrack> audioTracks;

    private static MediaPlayer mediaPlayer;

    /**
     * Capture effects bound to the recorder's audio session. Each stays null when unavailable or
     * when creation fails, and the capture thread releases them.
     */
    private static AutomaticGainControl gainControl;
    private static NoiseSuppressor noiseSuppressor;
    private static AcousticEchoCanceler echoCanceler;

    /**
     * Keeps the capture loop running; stopVocal clears it to end the loop.
     */
    private static boolean recording;
    /**
     * Decides whether captured frames are forwarded to native code; writeSpeakers also reads it to
     * mute remote voices on the loudspeaker.
     */
    private static boolean speaking;
    /**
     * From the headset-plug broadcast; when false and no Bluetooth headset is connected,
     * updateAudioRouting turns the loudspeaker on.
     */
    private static boolean headsetPlugged;

    /**
     * Makes the service setup in onCreate run once per activity object.
     */
    private boolean started;
    private BroadcastReceiver headsetReceiver;
    private ScheduledExecutorService bluetoothChecker;
    /**
     * Last polled Bluetooth headset state; checkBluetoothSco reroutes audio only when it flips.
     */
    private static boolean bluetoothConnected;

    /**
     * Loads an interstitial into interstitialAd. On failure it clears the field and reloads after
     * 5 seconds; in a() it starts the next load and resumes any voice session that playAd paused.
     */
    private void loadInterstitial() {
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                interstitialAd = null;
                // The 5 second wait runs on its own thread so the thread delivering the callback
                // is not held up.
                new Thread(() -> retryAfterDelay()).start();
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void a() {
                        super.a();
                        retryInterstitial(AppActivity.this);
                        if (vocalPending) {
                            vocalPending = false;
                            startVocal();
                        }
                    }

                    @Override
                    public void c() {
                        super.c();
                        interstitialAd = null;
                    }

                });
                interstitialAd = ad;
            }

            private void retryAfterDelay() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After the pause, the reload is posted back to the UI thread through instance.
                instance.runOnUiThread(() -> retryInterstitial(AppActivity.this));
            }

        });
    }

    /**
     * Same lifecycle as loadInterstitial, for the rewarded ad: a() starts a fresh load directly,
     * and load failures retry after 5 seconds.
     */
    private void loadRewarded() {
        RewardedAd.load(this, "ca-app-pub-0000000000000000/1111111111", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                rewardedAd = null;
                new Thread(() -> retryAfterDelay()).start();
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(ad);
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void a() {
                        super.a();
                        loadRewarded();
                        if (vocalPending) {
                            vocalPending = false;
                            startVocal();
                        }
                    }

                    @Override
                    public void c() {
                        super.c();
                        rewardedAd = null;
                    }

                });
                rewardedAd = ad;
            }

            private void retryAfterDelay() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                instance.runOnUiThread(() -> loadRewarded());
            }

        });
    }

    /**
     * Connects the billing client. Once setup reports OK, it queries three in-app products,
     * passing each one's c() and b() to sendRequest as sku and price, and it consumes every past
     * purchase. A disconnect reconnects after 5 seconds on the UI thread; a non-OK setup result
     * does nothing further.
     */
    private void startBilling() {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                if (setupResult.a() == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<String>();
                    skuList.add("fr.telladex.werewolves.vip");
                    skuList.add("fr.telladex.werewolves.coins1kprice");
                    skuList.add("fr.telladex.werewolves.coins5kprice");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList);
                    params.setType(BillingClient.SkuType.INAPP);
                    // The returned list replaces skuDetails so purchase can launch flows from it;
                    // a non-OK result or a null list leaves the old value.
                    billingClient.querySkuDetailsAsync(params.build(), (result, list) -> {
                        if (result.a() == BillingClient.BillingResponseCode.OK) {
                            if (list != null) {
                                instance.skuDetails = list;
                                for (SkuDetails s : list)
                                    sendRequest(s.c(), s.b());
                            }
                        }
                    });
                    // Consume every past in-app purchase so it can be bought again
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (result, list) -> {
                        if (result.a() == BillingClient.BillingResponseCode.OK) {
                            if (list != null) {
                                for (PurchaseHistoryRecord rec : list) {
                                    // Each record's b() goes to the consume builder, and the
                                    // consume outcome is ignored.
                                    ConsumeParams p = ConsumeParams.newBuilder().b(rec.b()).build();
                                    billingClient.consumeAsync(p, (consumeResult, token) -> {
                                    });
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects on a background thread after a 5 second delay, with startBilling
                // posted back to the UI thread.
                new Thread(() -> retryAfterDelay()).start();
            }

            private void retryAfterDelay() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                instance.runOnUiThread(() -> startBilling());
            }

        });
    }

    /**
     * Switches audio to communication mode, then routes through Bluetooth SCO if A2DP is on or the
     * headset profile is connected. Otherwise SCO is turned off and the loudspeaker is used only
     * when no wired headset is plugged. It is called from startVocal, the headset receiver and the
     * Bluetooth poll.
     */
    private void updateAudioRouting() {
        AudioManager audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (audioManager.isBluetoothA2dpOn() || bluetoothConnected) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(!headsetPlugged);
        }
    }

    /**
     * Static wrapper that the interstitial callbacks use to start the next load.
     */
    static void retryInterstitial(AppActivity activity) {
        activity.loadInterstitial();
    }

    @Keep
    public static void keepScreenOn(boolean keep) {
        instance.setKeepScreenOn(keep);
    }

    /**
     * Implemented natively; onCreate calls it when the launch intent carries event mustLoadFaster.
     */
    public static native void mustLoadFaster();

    @Keep
    public static boolean openInMarket() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + instance.getPackageName()));

            // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, so older versions get
            // CLEAR_WHEN_TASK_RESET in its place.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }

            instance.startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the first interstitial and rewarded loads once MobileAds initialisation has reported
     * back.
     */
    private void onAdsInitialized(InitializationStatus status) {
        loadInterstitial();
        loadRewarded();
    }

    /**
     * Plays an asset through a single reused MediaPlayer. stop2d first returns the player to its
     * idle state so setDataSource can be called again; failures such as a missing asset are only
     * printed.
     */
    @Keep
    public static void play2d(String file, boolean repeat) {
        stop2d();
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        try {
            // During voice chat, sound effects go to the voice-call stream, which is the stream
            // the remote voice tracks in writeSpeakers use.
            mediaPlayer.setAudioStreamType(audioRecord != null ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            AssetFileDescriptor afd = instance.getAssets().openFd(file);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setLooping(repeat);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Shows the interstitial on the UI thread if one is loaded, and does nothing otherwise. An
     * open voice session is stopped first and flagged in vocalPending so the ad callback restarts
     * it.
     */
    @Keep
    public static void playAd() {
        instance.runOnUiThread(() -> {
            if (instance.interstitialAd != null) {
                if (recording) {
                    stopVocal();
                    vocalPending = true;
                }
                instance.interstitialAd.show(instance);
            }
        });
    }

    /**
     * Returns whether a rewarded ad was loaded at call time; the show itself runs later on the UI
     * thread. Both strings must be non-null to be set as server-side verification options, with
     * success given to c() and failure to b(). The reward callback does nothing.
     */
    @Keep
    public static boolean playVideo(final String success, final String failure) {
        final boolean willPlay = (instance.rewardedAd != null);
        instance.runOnUiThread(() -> {
            if (willPlay) {
                if (recording) {
                    stopVocal();
                    vocalPending = true;
                }
                if (success != null && failure != null)
                    instance.rewardedAd.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder().c(success).b(failure).build());
                instance.rewardedAd.show(instance, rewardItem -> {
                });
            }
        });
        return willPlay;
    }

    /**
     * Launches the billing flow for the first loaded product whose c() equals sku. Unknown SKUs
     * and calls made before the details arrive do nothing; the outcome comes back in
     * onPurchasesUpdated.
     */
    @Keep
    public static void purchase(final String sku) {
        if (instance.skuDetails == null) return;
        for (SkuDetails s : instance.skuDetails)
            if (s.c().equals(sku)) {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(s);
                BillingFlowParams params = builder.build();
                instance.billingClient.launchBillingFlow(instance, params);
                break;
            }
    }

    /**
     * Native receiver for each product that startBilling's query returns.
     */
    public static native void sendRequest(String sku, String price);

    public static native void sendSuccess(String token);
    public static native void sendFailure();

    /**
     * Billing listener set in onCreate. On OK, each purchase whose b() equals PURCHASED is
     * reported with its a() value, then consumed using its c() value. Any non-OK result, such as a
     * cancelled flow, reports sendFailure, while an OK result with a null list reports nothing.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        if (result.a() == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                for (Purchase p : list) {
                    if (p.b() == Purchase.PurchaseState.PURCHASED) {
                        sendSuccess(p.a());
                        ConsumeParams params = ConsumeParams.newBuilder().b(p.c()).build();
                        billingClient.consumeAsync(params, (consumeResult, token) -> {
                        });
                    }
                }
            }
        } else {
            sendFailure();
        }
    }

    /**
     * Native receiver for the messaging token.
     */
    public static native void sendNotifToken(String token);

    @Keep
    public static void registerNotifications() {
        // sendNotifToken is passed as the listener at the end of the d(), e(), e(...) chain on
        // FirebaseMessaging.
        FirebaseMessaging.d().e().e(AppActivity::sendNotifToken);
    }

    /**
     * Requests a review flow and launches it with task.e() only when task.g() returns true;
     * otherwise nothing is shown.
     */
    @Keep
    public static void review() {
        ReviewManager reviewManager = ReviewManagerFactory.create(instance);
        reviewManager.requestReviewFlow().a((task) -> {
            if (task.g()) {
                reviewManager.launchReviewFlow(instance, task.e());
            }
        });
    }

    /**
     * Sets only the flag; the capture thread starts forwarding frames after its next read.
     */
    @Keep
    public static void startSpeaking() {
        speaking = true;
    }

    /**
     * Starts voice capture if the microphone permission is granted. Otherwise it requests the
     * permission with code 1, and onRequestPermissionsResult calls back here. A call made while
     * audioRecord is set does nothing.
     */
    @Keep
    public static void startVocal() {
        if (ContextCompat.checkSelfPermission(instance, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(instance, new String[] { Manifest.permission.RECORD_AUDIO }, 1);
        } else if (audioRecord == null) {
            instance.updateAudioRouting();
            int bufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Round up to the first standard frame size that fits
            for (Integer b : Arrays.asList(120, 240, 480, 960, 1920, 2880, 3840, 4800, 9600)) {
                // For example, a minimum of 3840 stays 3840 and 4000 becomes 4800. A minimum above
                // 9600 matches no entry and is kept as is.
                if (bufferSize <= b) {
                    bufferSize = b;
                    break;
                }
            }
            // The rounded size is the recorder's buffer size in bytes, and it is also reused below
            // as the number of samples per read.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            // Each effect is created in its own try block, so a missing or failing effect leaves
            // the other effects and the capture running.
            try {
                if (AutomaticGainControl.isAvailable()) {
                    gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                    if (gainControl != null)
                        gainControl.setEnabled(true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    if (noiseSuppressor != null)
                        noiseSuppressor.setEnabled(true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                    if (echoCanceler != null)
                        echoCanceler.setEnabled(true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Set before the thread starts so its loop does not exit at once.
            recording = true;
            // A fresh track map for this session; writeSpeakers ignores frames until it exists.
            audioTracks = new HashMap<>();
            // Copied into an effectively final local so the lambda can capture it.
            int frameSize = bufferSize;
            new Thread(() -> {
                short[] record = new short[frameSize];
                while (recording) {
                    // read blocks until samples arrive, which paces the loop. nread can be less
                    // than frameSize, or negative on error, and is passed on unchanged.
                    int nread = audioRecord.read(record, 0, frameSize);
                    if (speaking)
                        sendRecord(record, nread);
                }
                // Tear-down runs on this thread after the loop ends, so the recorder is not
                // released while a read is in progress.
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                if (gainControl != null) {
                    gainControl.release();
                    gainControl = null;
                }
                if (noiseSuppressor != null) {
                    noiseSuppressor.release();
                    noiseSuppressor = null;
                }
                if (echoCanceler != null) {
                    echoCanceler.release();
                    echoCanceler = null;
                }
            }).start();
        }
    }

    /**
     * Native receiver for captured 16-bit frames; only the first nread samples are valid.
     */
    public static native void sendRecord(short[] data, int nread);

    /**
     * Stops and resets the shared player but keeps the object for play2d to reuse; it does nothing
     * before the first play2d.
     */
    @Keep
    public static void stop2d() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    @Keep
    public static void stopSpeaking() {
        speaking = false;
    }

    /**
     * Signals the capture thread to finish, and that thread releases the recorder and effects.
     * This method also restores normal audio mode and stops every remote track. It is synchronized
     * with writeSpeakers so no track is created or written while the map is being torn down.
     */
    @Keep
    public static synchronized void stopVocal() {
        recording = false;
        speaking = false;
        ((AudioManager) instance.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        if (audioTracks == null) return;
        // Iterates over a copy, so the loop does not depend on the live map.
        for (Map.Entry<Integer, AudioTrack> entry : new HashMap<>(audioTracks).entrySet()) {
            try {
                entry.getValue().stop();
                entry.getValue().release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            entry.getValue().release();
        }
        // Null tells writeSpeakers that no session is active and lets startVocal build a new map.
        audioTracks = null;
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when b_2.g() returns false.
        if (!com.chartboost.sdk.b_2.g())
            super.onBackPressed();
    }

    /**
     * Set when the user is sent to the app settings page, so onResume can retry voice on return.
     */
    private boolean openedSettings;

    /**
     * Always stores the instance. Only for the task root, and only once per object, it handles the
     * launch extras and deep link, then starts Firebase, ads, billing, the headset receiver and
     * the Bluetooth poll.
     */
    @Override
    protected void onCreate(Bundle state) {
        setEnableVirtualButton(false);
        super.onCreate(state);
        instance = this;
        getGLSurfaceView().setMultipleTouchEnabled(false);
        // A non-root instance returns right after storing itself and skips all service setup.
        if (!isTaskRoot())
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }
        if (started)
            return;
        started = true;
        // Launch extras: an event of openInMarket or mustLoadFaster is handled first, and callback
        // is read only when no event is present; its value goes to the native callback.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("event") != null) {
                if (getIntent().getExtras().getString("event").equals("openInMarket")) {
                    openInMarket();
                } else if (getIntent().getExtras().getString("event").equals("mustLoadFaster")) {
                    mustLoadFaster();
                }
            } else if (getIntent().getExtras().getString("callback") != null) {
                callback(getIntent().getExtras().getString("callback"));
            }
        }
        if (getIntent().getDataString() != null) {
            if (getIntent().getDataString().equals("bloodwolf://delete")) {
                callback("delete");
            }
        }
        FirebaseApp.initializeApp(this);
        MobileAds.initialize(this, status -> onAdsInitialized(status));
        BillingClient.Builder builder = BillingClient.newBuilder(instance);
        builder.b();
        builder.setListener((result, list) -> onPurchasesUpdated(result, list));
        billingClient = builder.a();
        startBilling();
        // Keeps headsetPlugged current from the broadcast's state extra, where 1 means plugged,
        // and reroutes audio on every broadcast.
        instance.registerReceiver(headsetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                headsetPlugged = (intent.getIntExtra("state", 0) == 1);
                updateAudioRouting();
            }

        }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        bluetoothChecker = Executors.newSingleThreadScheduledExecutor();
        // Polls every 1000 ms, starting immediately, on a single background thread; onDestroy
        // shuts it down.
        bluetoothChecker.scheduleAtFixedRate(() -> checkBluetoothSco(), 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Undoes the receiver and poller from onCreate; both are null for instances that returned
     * early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (headsetReceiver != null)
            unregisterReceiver(headsetReceiver);
        if (bluetoothChecker != null)
            bluetoothChecker.shutdownNow();
    }

    /**
     * Runs on the poll thread. Routing is reapplied on the UI thread only when the connected state
     * changes, for example from false to true when a Bluetooth headset connects.
     */
    private void checkBluetoothSco() {
        boolean btSco = (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
        if (bluetoothConnected != btSco) {
            bluetoothConnected = btSco;
            instance.runOnUiThread(() -> updateAudioRouting());
        }
    }

    /**
     * Positive button of the microphone-denied dialog; opens this app's system settings page and
     * sets openedSettings for onResume.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        openedSettings = true;
        Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        appSettings.setData(uri);
        startActivity(appSettings);
    }

    /**
     * Vibrates for 1 ms. From Android O it uses amplitude 255, the highest value; older versions
     * use the duration-only call.
     */
    @Keep
    public static void vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(1, 255));
        else
            ((Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1);
    }

    /**
     * Plays one incoming frame for remote speaker id, creating and starting that id's AudioTrack
     * on first use. Frames are dropped while no voice session is active.
     */
    @Keep
    public static synchronized void writeSpeakers(int id, short[] buffer) {
        if (audioRecord == null || audioTracks == null) return;
        // While speaking on the loudspeaker, play remote voices only if echo cancellation is active
        if ((speaking && !headsetPlugged && !bluetoothConnected) && (echoCanceler == null || !echoCanceler.getEnabled())) return;
        if (!audioTracks.containsKey(id)) {
            // Same rounding as in startVocal; for example, a minimum of 2000 becomes 2880.
            int trackSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            for (Integer s : Arrays.asList(120, 240, 480, 960, 1920, 2880, 3840, 4800, 9600)) {
                if (trackSize <= s) {
                    trackSize = s;
                    break;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();
                AudioFormat format = new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
                // Each track shares the recorder's audio session id, the session the echo canceler
                // was attached to, and plays on the voice-call stream at half volume.
                audioTracks.put(id, new AudioTrack(attributes, format, trackSize, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId()));
                audioTracks.get(id).setVolume(0.5F);
            } else {
                audioTracks.put(id, new AudioTrack(AudioManager.STREAM_VOICE_CALL, 48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trackSize, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId()));
                audioTracks.get(id).setStereoVolume(0.5F, 0.5F);
            }
            audioTracks.get(id).play();
        }
        // Writes the whole buffer, so its length decides how many samples are queued.
        audioTracks.get(id).write(buffer, 0, buffer.length);
    }

    /**
     * Native handler for named events from launch extras and the delete link.
     */
    public static native void callback(String name);

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getDataString() != null) {
            if (intent.getDataString().equals("bloodwolf://delete")) {
                callback("delete");
            }
        }
    }

    /**
     * Handles the microphone request (code 1) from startVocal. If granted, startVocal runs again;
     * if denied, a non-cancelable dialog offers the app settings page. An empty result, which
     * happens when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVocal();
                } else {
                    new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert).setCancelable(false).setTitle(R.string.mic_access_title).setMessage(R.string.mic_access_message).setPositiveButton(R.string.mic_access_open_settings, (dialog, which) -> openAppSettings(dialog, which)).setNeutralButton("OK", null).create().show();
                }
            }
        }
    }

    /**
     * After a return from the settings page, voice starts only if the permission is now granted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (openedSettings) {
            openedSettings = false;
            if (ContextCompat.checkSelfPermission(instance, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startVocal();
            }
        }
    }

    /**
     * Reapplies immersive sticky full screen, hiding the status and navigation bars, whenever the
     * window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

}
