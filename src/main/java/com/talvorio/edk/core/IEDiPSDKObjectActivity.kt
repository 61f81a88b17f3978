/*
 * Host-activity bridge that SDK objects use for the Activity, package name, Unity messages,
 * permission requests and launching activities.
 */
package com.talvorio.edk.core

import android.app.Activity
import android.content.Intent

interface IEDiPSDKObjectActivity {
    fun getActivity(): Activity

    fun getPackageName(): String
    fun unitySendMessage(objectName: String, methodName: String, message: String)
    fun requestPermissions(permissions: Array<String>, permissionCode: Int)
    fun startActivityForResult(intent: Intent, requestCode: Int)
    fun startActivity(intent: Intent)
}
