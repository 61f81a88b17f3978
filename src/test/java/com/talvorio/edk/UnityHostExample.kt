/*
 * One launched activity is shared by every helper, and each helper is built on it with the Unity
 * object name its messages carry. Each helper is initialized before its one call. Screens a call
 * opens are answered with receiveResult, which takes the next intent the activity started for a
 * result. Results that come back as return values, queued results or callbacks are printed where
 * they appear, while Unity messages from all objects are read from the log together near the end.
 */
package com.talvorio.edk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvedor.unity.BarcodeScanner
import com.lanvedor.unity.BarcodeScannerResultCallback
import com.talvorio.edk.barcode.BarcodeReader
import com.talvorio.edk.billing.BillingHelper
import com.talvorio.edk.core.EDiPActivity
import com.talvorio.edk.core.PermissionsManager
import com.talvorio.edk.firestore.FirestoreHelper
import com.talvorio.edk.googlesignin.GoogleSignInHelper
import com.talvorio.edk.saf.StorageAccessFramework
import com.talvorio.edk.tts.TextToSpeechProxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/**
 * Plays Unity's part: launches the game's activity, creates each SDK object as a game script
 * would, makes one call on each, answers the screens they open as Android would, and prints the
 * Unity messages and results. Run with `mvn -B test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    @Test
    fun run() {
        // setup drives the activity through create, start and resume, as Android does at launch.
        val activity = Robolectric.buildActivity(EDiPActivity::class.java).setup().get()
        val android = shadowOf(activity)
        // The launch may start an activity of its own, which is printed; without Play services
        // installed this is the store page, and with nothing started it prints null.
        println("Launch opened: ${android.nextStartedActivity?.data}")

        val permissions = PermissionsManager("Permissions", activity)
        permissions.initialize()
        permissions.requestPermission(Manifest.permission.CAMERA, true)
        // The answer uses PERMISSION_REQUEST_CODE, the code the manager asks with, so the activity
        // passes the grant on to it.
        activity.onRequestPermissionsResult(permissions.PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val files = StorageAccessFramework("Files", activity)
        files.initialize()
        files.pickFile("text/plain")
        // The picker is answered with the URI of a real temporary file, so that the later read has
        // text to return.
        val document = Uri.fromFile(File.createTempFile("save", ".txt").apply { writeText("saved game") })
        android.receiveResult(android.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document))
        // Prints the text written into the temporary file, read back by URI string.
        println("Files read: ${String(files.getAllBytesFromUri(document.toString()))}")

        val speech = TextToSpeechProxy("Speech", activity)
        speech.initialize()
        // A passing voice-data check is what creates the engine, so this answer has to come before
        // speak.
        android.receiveResult(android.nextStartedActivityForResult.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null)
        speech.speak("Hello from Unity", "line-1")
        // lastSpokenText is read from the most recently created engine.
        println("Speech spoke: ${shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText}")

        val signIn = GoogleSignInHelper("SignIn", activity)
        signIn.initialize("example-client-id")
        signIn.signIn()
        val account = Bundle().apply { putString("email", "player@example.com"); putString("id", "1"); putString("idToken", "token-1") }
        // The account bundle goes under GoogleSignIn.EXTRA_ACCOUNT, and its idToken is what the
        // SignedIn message carries.
        android.receiveResult(android.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account))

        val billing = BillingHelper("Billing", activity)
        billing.initialize()
        billing.querySkuDetailsAsync(arrayOf("coins_100"))
        // coins_100 is never marked paid, so the billing flow answers as canceled and only the
        // waiting screen is hidden.
        billing.purchase("coins_100")

        // The document is written before the get, so the get finds it.
        FirebaseFirestore.getInstance().document("scores/alice").set(mapOf("points" to 42L))
        val firestore = FirestoreHelper("Firestore", activity)
        firestore.initialize()
        firestore.getDocumentAsync("session-1", "scores/alice", false)
        // Idling delivers the get's result; documentResult then returns the oldest queued result,
        // or null when none is queued.
        shadowOf(Looper.getMainLooper()).idle()
        firestore.documentResult?.let { println("Firestore result: ${it.sessionId} ${it.documentSnapshot.id} ${it.documentSnapshot.data}") }

        val reader = BarcodeReader("Barcode", activity)
        reader.initialize()
        // At rotation 90 the code at (20,20) still fits the 320x240 frame, spanning y 20–139.
        reader.detect(qrFrame(320, 240, "reader code" to (20 to 20)), 320, 240, 90)
        // BarcodeScanner takes no Unity name; it reports through its callback instead of a Unity
        // message.
        val scanner = BarcodeScanner()
        scanner.initialize(object : BarcodeScannerResultCallback {
            override fun qrCodeDetected(rawValue: String) = println("Scanner found: $rawValue")
        })
        scanner.detect(qrFrame(320, 240, "scanner code" to (100 to 60)), 320, 240, 0)
        shadowOf(Looper.getMainLooper()).idle()

        // Every object's messages are printed together, in the order they were logged.
        ShadowLog.getLogsForTag("Unity").forEach { println("Unity message ${it.msg}") }

        // The game's scripts destroy each object when they are done with it.
        permissions.destroy(); files.destroy(); speech.destroy(); signIn.destroy()
        // Once destroyed, an object receives no more activity results.
        billing.destroy(); firestore.destroy(); reader.destroy(); scanner.destroy()
    }
}
