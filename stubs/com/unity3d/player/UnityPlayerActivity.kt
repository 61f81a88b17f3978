// Stand-in for the Unity engine's activity (Unity is the host program and no registry serves it):
// a plain Activity, so that the game's activity runs without the engine.
package com.unity3d.player

import android.app.Activity

open class UnityPlayerActivity : Activity()
