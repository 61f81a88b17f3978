// Stand-in for Play services' availability check (the served class needs the Android build's
// merged manifest and resources): Play services are there when their package is installed, and
// making them available opens the store's page for that package.
package com.google.android.gms.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleApiAvailability private constructor() {
    companion object {
        const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }

    fun isGooglePlayServicesAvailable(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
    }

    fun makeGooglePlayServicesAvailable(activity: Activity): Task<Void> {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$GOOGLE_PLAY_SERVICES_PACKAGE")))
        return Tasks.forResult(null)
    }
}
