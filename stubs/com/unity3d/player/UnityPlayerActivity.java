// Stand-in for the Unity engine's activity: the engine is not part of this project; this is a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
