// Stand-in for the Unity engine's player (Unity is the host program and no registry serves it):
// a message to a game object is written to the log under the tag "Unity" as "object.method: message".
package com.unity3d.player

import android.util.Log

object UnityPlayer {
    @JvmStatic
    fun UnitySendMessage(objectName: String, methodName: String, message: String) {
        Log.i("Unity", "$objectName.$methodName: $message")
    }
}
