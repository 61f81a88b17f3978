/*
 * Covers how PermissionsManager checks, requests and reports a runtime permission. Answers come
 * back through the activity's onRequestPermissionsResult, and the manager sends PermissionGranted
 * or PermissionDenied to Unity. On a denial it picks the suffix after "|" by whether Android says
 * a rationale is due. The tests set the shadow package manager's rationale flag and the shadow
 * application's granted permissions to play the user's earlier choices.
 */
package com.talvorio.edk.core

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import com.talvorio.edk.launchGame
import com.talvorio.edk.unityMessages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsManagerTest {
    private val game = launchGame()
    private val permissions = PermissionsManager("Permissions", game).apply { initialize() }

    @After
    fun destroy() = permissions.destroy()

    /**
     * Sets what shouldShowRequestPermissionRationale returns for CAMERA.
     */
    private fun rationaleDue(due: Boolean) = shadowOf(game.packageManager).setShouldShowRequestPermissionRationale(CAMERA, due)

    /**
     * Delivers a one-permission CAMERA answer through the activity, as Android would after its
     * dialog.
     */
    private fun answer(requestCode: Int, result: Int) = game.onRequestPermissionsResult(requestCode, arrayOf(CAMERA), intArrayOf(result))

    @Test
    fun checksAGrantedPermission() {
        // A new Robolectric app holds no dangerous permission, so the check starts out false.
        assertFalse(permissions.checkForPermission(CAMERA))
        shadowOf(game.application).grantPermissions(CAMERA)
        assertTrue(permissions.checkForPermission(CAMERA))
    }

    @Test
    fun requestsAndReportsAGrant() {
        permissions.requestPermission(CAMERA, true)
        val request = shadowOf(game).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())

        answer(request.requestCode, PERMISSION_GRANTED)
        assertEquals(listOf("Permissions.PermissionGranted: $CAMERA"), unityMessages())
    }

    @Test
    fun aDenialPointsAtTheRationaleOrTheSettingsByTheRationaleFlag() {
        answer(permissions.PERMISSION_REQUEST_CODE, PERMISSION_DENIED)
        rationaleDue(true)
        // With the flag off, the denial points at settings (RationaleToOpenSettings); with it on,
        // the denial points at the rationale (PermissionRationale).
        answer(permissions.PERMISSION_REQUEST_CODE, PERMISSION_DENIED)
        assertEquals(
            listOf("Permissions.PermissionDenied: $CAMERA|RationaleToOpenSettings", "Permissions.PermissionDenied: $CAMERA|PermissionRationale"),
            unityMessages()
        )
    }

    @Test
    fun aDueRationaleIsSentInsteadOfAskingUnlessSkipped() {
        rationaleDue(true)
        permissions.requestPermission(CAMERA, false)
        // With false and a rationale due, no dialog is requested and the rationale message is sent
        // instead.
        assertNull(shadowOf(game).lastRequestedPermission)
        assertEquals(listOf("Permissions.PermissionDenied: $CAMERA|PermissionRationale"), unityMessages())

        // Passing true skips the rationale check and asks anyway.
        permissions.requestPermission(CAMERA, true)
        assertEquals(CAMERA, shadowOf(game).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun resultsForOtherRequestCodesAreIgnored() {
        // A code one past the manager's own is enough to be ignored.
        answer(permissions.PERMISSION_REQUEST_CODE + 1, PERMISSION_GRANTED)
        assertEquals(emptyList<String>(), unityMessages())
    }

    @Test
    fun opensThisAppsSettingsPage() {
        permissions.openAppPermissionWindow()
        val settings = shadowOf(game).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals(Uri.fromParts("package", game.packageName, null), settings.data)
        // FLAG_ACTIVITY_NEW_TASK must be set on the settings intent.
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
