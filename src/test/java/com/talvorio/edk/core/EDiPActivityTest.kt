/*
 * Tests the game activity's own duties. It checks the Google Play services prompt at launch and
 * the delivery of activity results to every registered helper. It also checks that new intents are
 * forwarded to the Firebase message forwarding service and that unitySendMessage calls are logged
 * under the Unity tag.
 */
package com.talvorio.edk.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.google.firebase.messaging.MessageForwardingService
import com.talvorio.edk.launchGame
import com.talvorio.edk.saf.StorageAccessFramework
import com.talvorio.edk.unityMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EDiPActivityTest {
    @Test
    fun launchPromptsForMissingPlayServicesAndNotOnceInstalled() {
        val game = Robolectric.buildActivity(EDiPActivity::class.java).setup()
        // With no com.google.android.gms package installed, launch opens that package's store
        // page.
        assertEquals("market://details?id=com.google.android.gms", shadowOf(game.get()).nextStartedActivity.data.toString())
        shadowOf(game.get()).clearNextStartedActivities()

        shadowOf(game.get().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        // After the package is installed, a pause and resume must start no activity, so the prompt
        // does not come back.
        game.pause().resume()
        assertNull(shadowOf(game.get()).nextStartedActivity)
    }

    @Test
    fun resultsReachEachRegisteredObjectOnceAndNoneAfterDestroy() {
        val game = launchGame()
        val first = StorageAccessFramework("First", game)
        val second = StorageAccessFramework("Second", game)
        first.initialize()
        // A second initialize must not register the object twice; first still gets only one
        // message per result.
        first.initialize()
        second.initialize()
        first.pickFile("*/*")
        val picker = shadowOf(game).nextStartedActivityForResult.intent
        // One result reaches both objects, in the order they registered.
        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        assertEquals(listOf("First.OnUriSelected: content://docs/1", "Second.OnUriSelected: content://docs/1"), unityMessages())

        first.destroy()
        second.destroy()
        // The same picker answer after destroy adds nothing, so the count stays at the 2 from
        // before.
        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/2")))
        assertEquals(2, unityMessages().size)
    }

    @Test
    fun newIntentIsForwardedAsAReceivedMessage() {
        val game = Robolectric.buildActivity(EDiPActivity::class.java).setup()
        // The intent's extras and data must reappear on a service intent with the c2dm RECEIVE
        // action, aimed at MessageForwardingService.
        game.newIntent(Intent().putExtra("title", "Daily reward").setData(Uri.parse("game://reward")))

        val forwarded = shadowOf(game.get()).nextStartedService
        assertEquals(MessageForwardingService::class.java.name, forwarded.component!!.className)
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.action)
        assertEquals("Daily reward", forwarded.getStringExtra("title"))
        assertEquals(Uri.parse("game://reward"), forwarded.data)
    }

    @Test
    fun unityMessagesReachTheUnityPlayer() {
        // The message is checked through the log, in the form "object.method: message".
        launchGame().unitySendMessage("Player", "OnScore", "42")
        assertEquals(listOf("Player.OnScore: 42"), unityMessages())
    }
}
