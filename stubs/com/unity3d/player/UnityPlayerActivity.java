package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity: the engine is not here, so the game's
 * activity runs as a plain Android activity.
 */
public class UnityPlayerActivity extends Activity {
}
