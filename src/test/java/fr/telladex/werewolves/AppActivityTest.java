/*
 * Checks AppActivity under Robolectric: each test launches the activity and then reads what
 * reached the game's native side, either as the calls and frame count that ShadowAppActivity
 * records or as AppActivity's private fields read by reflection. Prices come from BillingClient's
 * static catalogue. Tests that want a paying user add PaidStore as a shadow. Shadows, store and
 * AppActivity keep static state across tests, so setUp clears the records and refills the
 * catalogue, and tearDown stops voice chat and waits for the recorder to be gone.
 */
package fr.telladex.werewolves;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test runs with the native side replaced by ShadowAppActivity; tests that need more shadows
 * list it again with them, because their own Config replaces this one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class AppActivityTest {

    /**
     * Store products of this app, in the order the launch test expects their prices to be sent.
     */
    private static final String VIP = "fr.telladex.werewolves.vip";
    private static final String COINS = "fr.telladex.werewolves.coins1kprice";

    /**
     * The same list object that ShadowAppActivity appends to, so clearing it here clears the
     * shadow's record.
     */
    private final List<String> calls = ShadowAppActivity.calls;

    @Before
    public void setUp() {
        // The calls list, the frame counter and the consumed tokens are static, so without these
        // resets one test's output would show up in the next test's assertions.
        calls.clear();
        ShadowAppActivity.records.set(0);
        PaidStore.consumed.clear();
        BillingClient.catalogue.clear();
        BillingClient.catalogue.put(VIP, "4,99 €");
        BillingClient.catalogue.put(COINS, "0,99 €");
        // A product that is not one of this app's; the launch test shows it never reaches the
        // game.
        BillingClient.catalogue.put("another.app.product", "1,00 €");
    }

    @After
    public void tearDown() {
        // Recording ends off the calling thread, so the wait below keeps a recorder started by one
        // test from still running in the next.
        AppActivity.stopVocal();
        await(() -> field("audioRecord") == null);
    }

    private static AppActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so launch-time work such as
        // the price requests and ad loads has already run.
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    private static <T> T field(String name) {
        // The target type is inferred at each call, so a wrong type only fails where the value is
        // used, as a ClassCastException.
        return ReflectionHelpers.getStaticField(AppActivity.class, name);
    }

    /**
     * Polls the condition for up to 3000 ms and fails with "timed out" after that; it returns at
     * once if the condition already holds, and yield lets the background threads make progress
     * between polls.
     */
    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    private static AudioManager audio(AppActivity activity) {
        return activity.getSystemService(AudioManager.class);
    }

    private static void grantMicrophone(AppActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void launch() {
        AppActivity activity = launch(null);
        // Exactly two requests, VIP first: the catalogue's third product belongs to another app
        // and is left out.
        assertEquals(List.of("sendRequest " + VIP + " 4,99 €", "sendRequest " + COINS + " 0,99 €"), calls);
        // Both ad kinds are loaded during launch, before the game asks for them.
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        assertNotNull(ReflectionHelpers.getField(activity, "rewardedAd"));
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)));
    }

    /**
     * Each launch or new intent adds at most one call: openInMarket opens the store and sends
     * nothing, and a bloodwolf link with any host other than delete is ignored.
     */
    @Test
    public void launchEventsReachTheGame() {
        // With an empty catalogue no sendRequest calls are made, so the list holds only the launch
        // events.
        BillingClient.catalogue.clear();
        AppActivity market = launch(new Intent().putExtra("event", "openInMarket"));
        assertEquals("market://details?id=fr.telladex.werewolves", shadowOf(market).getNextStartedActivity().getDataString());
        launch(new Intent().putExtra("event", "mustLoadFaster"));
        launch(new Intent().putExtra("callback", "save.dat"));
        ActivityController<AppActivity> deleteLink = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bloodwolf://delete"))).setup();
        // A link delivered to an activity that is already running is handled the same as one
        // delivered at creation, giving the second "callback delete".
        deleteLink.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bloodwolf://delete")));
        deleteLink.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bloodwolf://other")));
        assertEquals(List.of("mustLoadFaster", "callback save.dat", "callback delete", "callback delete"), calls);
    }

    @Test
    public void unpaidPurchaseFailsAndUnknownSkuDoesNothing() {
        launch(null);
        calls.clear();
        // An id that is not in the catalogue starts no flow and sends nothing; a known id whose
        // flow fails in this store sends exactly one sendFailure.
        AppActivity.purchase("fr.telladex.werewolves.coins5kprice");
        assertEquals(List.of(), calls);
        AppActivity.purchase(VIP);
        assertEquals(List.of("sendFailure"), calls);
    }

    @Test
    @Config(shadows = {ShadowAppActivity.class, PaidStore.class})
    public void paidPurchaseIsSentAndConsumedLikePastOnes() {
        launch(null);
        // At launch a purchase from the history ("past") is consumed, but the owned one returned
        // by the purchase query is not.
        assertEquals(List.of("past"), PaidStore.consumed);
        calls.clear();
        AppActivity.purchase(VIP);
        // The game gets the purchase JSON that PaidStore built, and the new token is then consumed
        // too.
        assertEquals(List.of("sendSuccess " + PaidStore.json("bought")), calls);
        assertEquals(List.of("past", "bought"), PaidStore.consumed);
    }

    @Test
    public void adPausesVoiceChatAndReloads() {
        AppActivity activity = launch(null);
        grantMicrophone(activity);
        AppActivity.startVocal();
        InterstitialAd shown = ReflectionHelpers.getField(activity, "interstitialAd");
        // Showing an interstitial stops recording at once; the recorder is released
        // asynchronously, hence the wait.
        AppActivity.playAd();
        assertFalse(field("recording"));
        await(() -> field("audioRecord") == null);
        // Running the main looper lets the queued ad work finish: recording resumes and a newly
        // loaded interstitial replaces the one that was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(field("recording"));
        InterstitialAd next = ReflectionHelpers.getField(activity, "interstitialAd");
        assertNotNull(next);
        assertNotSame(shown, next);

        RewardedAd rewarded = ReflectionHelpers.getField(activity, "rewardedAd");
        // The user id and custom data end up in the options on the rewarded ad; playVideo returns
        // false when no rewarded ad is loaded.
        assertTrue(AppActivity.playVideo("user", "data"));
        Object options = ReflectionHelpers.getField(rewarded, "options");
        assertEquals("user", ReflectionHelpers.getField(options, "userId"));
        assertEquals("data", ReflectionHelpers.getField(options, "customData"));
        ReflectionHelpers.setField(activity, "rewardedAd", null);
        assertFalse(AppActivity.playVideo("user", "data"));
    }

    @Test
    public void pushTokenReachesTheGame() {
        launch(null);
        calls.clear();
        AppActivity.registerNotifications();
        assertEquals(1, calls.size());
        // One call whose token is a single non-blank word.
        assertTrue(calls.get(0).matches("sendNotifToken \\S+"));
    }

    @Test
    public void reviewIsLaunched() {
        AppActivity activity = launch(null);
        AppActivity.review();
        assertEquals("market://details?id=fr.telladex.werewolves", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openInMarketOpensTheStorePage() {
        AppActivity activity = launch(null);
        assertTrue(AppActivity.openInMarket());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=fr.telladex.werewolves", intent.getDataString());
    }

    @Test
    public void play2dPlaysAnAssetAndStop2dStopsIt() {
        launch(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Any asset that the app can open: the game's own sounds come with the engine.
        AppActivity.play2d("images/clock_font.png", true);
        MediaPlayer player = field("mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        AppActivity.stop2d();
        assertFalse(player.isPlaying());
    }

    @Test
    public void deniedMicrophoneLeadsToSettingsThenRecording() {
        // The microphone is not granted here, so startVocal has to go through the permission
        // request with code 1.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        AppActivity.startVocal();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Takes whatever activity startVocal started off the queue, so that the next read returns
        // the settings screen.
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mic_access_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.mic_access_message), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.mic_access_open_settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button of the denial dialog opens this app's details page in the system
        // settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:fr.telladex.werewolves", settings.getDataString());
        grantMicrophone(activity);
        // Coming back after granting the permission in settings is enough to start recording, with
        // no further call from the game.
        controller.pause().resume();
        assertTrue(field("recording"));
    }

    @Test
    public void framesGoToTheGameOnlyWhileSpeaking() throws InterruptedException {
        grantMicrophone(launch(null));
        AppActivity.startVocal();
        // Recording runs but sends no frames until startSpeaking.
        Thread.sleep(100);
        assertEquals(0, ShadowAppActivity.records.get());
        AppActivity.startSpeaking();
        await(() -> ShadowAppActivity.records.get() > 0);
        AppActivity.stopSpeaking();
        // The 200 ms lets any frame still in flight arrive; the count must then stay the same for
        // a further 100 ms.
        Thread.sleep(200);
        int sent = ShadowAppActivity.records.get();
        Thread.sleep(100);
        assertEquals(sent, ShadowAppActivity.records.get());
    }

    @Test
    public void speakersPlayOnTheirOwnTracksUnlessTheyWouldEcho() {
        AppActivity activity = launch(null);
        grantMicrophone(activity);
        AppActivity.startVocal();
        // 480 samples per write, for every speaker.
        short[] buffer = new short[480];
        AppActivity.writeSpeakers(1, buffer);
        AppActivity.writeSpeakers(2, buffer);
        AppActivity.startSpeaking();
        // While the user speaks through the loudspeaker, a new speaker gets no track, because its
        // playback would be picked up by the microphone.
        AppActivity.writeSpeakers(3, buffer);
        Map<Integer, AudioTrack> tracks = field("audioTracks");
        assertEquals(2, tracks.size());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(1).getPlayState());
        // With a headset plugged in there is no echo, so speaker 3 now gets its own track.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        AppActivity.writeSpeakers(3, buffer);
        assertEquals(3, tracks.size());
        AppActivity.stopVocal();
        // stopVocal drops every track and puts the audio mode back to normal.
        assertNull(field("audioTracks"));
        assertEquals(AudioManager.MODE_NORMAL, audio(activity).getMode());
        // Leaves the headset unplugged when the test ends.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A track whose play() waits for the test, so that stopVocal() can come in while a speaker is being added. */
    @Implements(AudioTrack.class)
    public static class HeldTrack extends ShadowAudioTrack {
        /**
         * Counted down when the writer thread enters play(); the test waits on it to know that a
         * speaker is being added.
         */
        static final CountDownLatch playing = new CountDownLatch(1);
        /**
         * Holds play() until the test releases it, so stopVocal can be started while the add is
         * still in progress.
         */
        static final CountDownLatch release = new CountDownLatch(1);

        @Implementation
        @Override
        protected void play() {
            playing.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            super.play();
        }
    }

    @Test
    @Config(shadows = {ShadowAppActivity.class, HeldTrack.class})
    public void stopVocalWaitsForASpeakerBeingAdded() throws Exception {
        grantMicrophone(launch(null));
        AppActivity.startVocal();
        FutureTask<Void> write = new FutureTask<>(() -> AppActivity.writeSpeakers(1, new short[480]), null);
        new Thread(write).start();
        HeldTrack.playing.await();
        Thread stop = new Thread(AppActivity::stopVocal);
        stop.start();
        // Gives stopVocal up to 200 ms to reach the point where it has to wait for the add that is
        // blocked in play().
        stop.join(200);
        HeldTrack.release.countDown();
        write.get();
        stop.join();
        // The track map is null after both threads finish, which means stopVocal did not clear it
        // before the blocked writer could put its track back.
        assertNull(field("audioTracks"));
    }

    @Test
    public void audioFollowsHeadsetAndBluetooth() {
        AppActivity activity = launch(null);
        AudioManager audioManager = audio(activity);
        // Plugging in a headset switches to communication mode with the loudspeaker off;
        // unplugging turns the loudspeaker back on, and Bluetooth SCO stays off.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isBluetoothScoOn());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // The Bluetooth connection is handled through main-looper work, so each poll runs the
        // looper before it checks SCO.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return audioManager.isBluetoothScoOn();
        });
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        // Disconnecting clears AppActivity's static bluetoothConnected flag.
        await(() -> !(Boolean) field("bluetoothConnected"));
    }

    @Test
    public void screenVibrationBackAndImmersiveMode() {
        AppActivity activity = launch(null);
        AppActivity.keepScreenOn(true);
        assertTrue(activity.getGLSurfaceView().getKeepScreenOn());
        AppActivity.vibrate();
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        activity.onWindowFocusChanged(true);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the three immersive flags are compared; any other bits in the visibility value are
        // masked off.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        activity.onBackPressed();
        // Back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
