package fr.telladex.werewolves3dandroidlib;

import android.content.Context;
import android.media.AudioManager;

/**
 * Voice chat: the microphone permission goes to the game through a native call into its side, the library that
 * Werewolves3DAndroidLib loads; the voice is routed to the headset, Bluetooth or the speaker.
 */
public class WWVoiceChat {

    public static native void OnPermissionRequest(boolean granted);

    public static void updateAudioManager() {
        Werewolves3DAndroidLib lib = Werewolves3DAndroidLib.INSTANCE;
        AudioManager audioManager = (AudioManager) lib.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (lib.isBluetoothAdapter()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(lib.shouldEnableSpeaker());
        }
    }
}
