/*
 * Hosts a Unity game as an Android activity and links it to EDiPSDKObject by passing it activity
 * and permission results and, through IEDiPSDKObjectActivity, the Unity message bridge and the
 * activity itself. It checks Google Play services on every create and resume, and sends new
 * intents on to Firebase Messaging.
 */
package com.talvorio.edk.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.MessageForwardingService
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity

/**
 * The default Activity for Unity games. You can extend this class as well.
 */
open class EDiPActivity : UnityPlayerActivity(), IEDiPSDKObjectActivity {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkPlayServices()
    }

    override fun onResume() {
        super.onResume()
        // Checking on each resume repeats the prompt when the user comes back without having fixed
        // Play services.
        checkPlayServices()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first, then the SDK object gets the same request code so it can match results
        // to its own requests.
        EDiPSDKObject.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EDiPSDKObject.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun checkPlayServices() {
        val googleApi = GoogleApiAvailability.getInstance()
        val result = googleApi.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            // Any result other than SUCCESS asks the user to install, update or enable Play
            // services, and the returned task is not awaited.
            googleApi.makeGooglePlayServicesAvailable(this)
        }
    }

    // Forward the incoming intent to Firebase Messaging as a received message.
    override fun onNewIntent(intent: Intent) {
        // Only the extras and data URI are copied, while the original action and component are
        // replaced.
        val forwardIntent = Intent(this, MessageForwardingService::class.java).apply {
            action = "com.google.android.c2dm.intent.RECEIVE"
            putExtras(intent)
            data = intent.data
        }
        MessageForwardingService.enqueueWork(this, forwardIntent)
    }

    override fun unitySendMessage(objectName: String, methodName: String, message: String) {
        UnityPlayer.UnitySendMessage(objectName, methodName, message)
    }

    override fun getActivity(): Activity {
        return this
    }
}
