/*
 * Checks and requests one runtime permission at a time and reports the outcome to a Unity object
 * as PermissionGranted or PermissionDenied messages. initialize registers the instance so the base
 * class forwards permission results to onRequestPermissionsResult, and destroy must be called to
 * drop that registration. requestPermission may report a rationale instead of asking. Denials
 * carry a suffix telling Unity whether to show a rationale or send the user to the app settings
 * screen opened by openAppPermissionWindow.
 */
package com.talvorio.edk.core

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat

class PermissionsManager(_unityObjectName: String, _edipActivity: IEDiPSDKObjectActivity) : EDiPSDKObject(_unityObjectName, _edipActivity) {

    val TAG = "PermissionsManager"
    /**
     * Results with any other code are ignored, so this value must not clash with codes used by
     * other registered objects.
     */
    val PERMISSION_REQUEST_CODE = 123

    ///-----------------------------------------------------------------------------------------------
    /// INIT
    ///-----------------------------------------------------------------------------------------------
    fun initialize(): Boolean {
        registerEDiPSDKObject(this)

        return true
    }

    fun destroy() {
        unregisterEDiPSDKObject(this)
    }


    fun openAppPermissionWindow() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A package URI with this app's package name selects this app's details page in system
        // settings.
        val uri = Uri.fromParts("package", edipActivity.getPackageName(), null)
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (edipActivity != null) {
            edipActivity.startActivity(intent)
        }
    }

    fun checkForPermission(permissionName: String): Boolean {
        return ActivityCompat.checkSelfPermission(edipActivity.getActivity(), permissionName) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * When skipRationaleCheck is false and the system says a rationale should be shown, Unity gets
     * PermissionDenied with the PermissionRationale suffix and no request is made; calling again
     * with true asks directly.
     */
    fun requestPermission(permissionName: String, skipRationaleCheck: Boolean) {
        if (!skipRationaleCheck) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(edipActivity.getActivity(), permissionName)) {
                showRequestPermissionRationale(permissionName)
                return;
            }
        }
        requestPermissionInternal(permissionName)
    }

    private fun requestPermissionInternal(permissionName: String) {
        val permissions = arrayOf(permissionName)
        // Below API 23 nothing is requested and no result message is ever sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (edipActivity != null) {
                edipActivity.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return
        }

        if (permissions == null || permissions.size == 0) {
            return
        }

        // Only the first entry is examined, matching the one-element array built by
        // requestPermissionInternal.
        val permissionName = permissions[0]
        if (permissionName == null || permissionName.isEmpty()) {
            return
        }

        // A null or empty grantResults is treated as a denial, the same as an explicit refusal.
        if (grantResults == null || grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            // After a denial, a false rationale flag usually means the user chose not to be asked
            // again, so Unity is told to point at settings.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(edipActivity.getActivity(), permissionName)) {
                showRequestPermissionRationaleToOpenSettings(permissionName)
            } else {
                showRequestPermissionRationale(permissionName)
            }
        } else {
            if (edipActivity != null) {
                edipActivity.unitySendMessage(unityObjectName, "PermissionGranted", permissionName)
            }
        }
    }

    ///-----------------------------------------------------------------------------------------------
    /// RATIONALES
    ///-----------------------------------------------------------------------------------------------
    private fun showRequestPermissionRationale(permissionName: String) {
        if (edipActivity != null) {
            // Payload is permissionName|reason, for example
            // android.permission.CAMERA|PermissionRationale, so Unity must split on the pipe.
            edipActivity.unitySendMessage(unityObjectName, "PermissionDenied", permissionName + "|PermissionRationale")
        }

    }

    private fun showRequestPermissionRationaleToOpenSettings(permissionName: String) {
        if (edipActivity != null) {
            edipActivity.unitySendMessage(unityObjectName, "PermissionDenied", permissionName + "|RationaleToOpenSettings")
        }

    }

}
