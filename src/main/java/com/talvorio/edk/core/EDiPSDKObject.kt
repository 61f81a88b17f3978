/*
 * Base for objects that receive activity callbacks, with a shared static registry that passes
 * results on to them. Subclasses add themselves with registerEDiPSDKObject and remove themselves
 * with unregisterEDiPSDKObject. The companion's onActivityResult and onRequestPermissionsResult
 * loop over every registered object and call its overridable hook, which does nothing by default.
 * The registry holds strong references, so an object stays reachable until it is unregistered.
 */
package com.talvorio.edk.core

import android.content.Intent

open class EDiPSDKObject(unityObjectName: String, edipActivity: IEDiPSDKObjectActivity) {

    // YOU MUST CALL THESE METHODS IN EVERY EDiPSDKObject WHEN EXTENDING THIS CLASS
    // CALL registerEDiPSDKObject(this) IN YOUR EDiPSDKObject INITIALIZATION
    // CALL unregisterEDiPSDKObject(this) IN YOUR EDiPSDKObject DESTROYING

    val unityObjectName: String
    val edipActivity: IEDiPSDKObjectActivity

    init {
        this.unityObjectName = unityObjectName
        this.edipActivity = edipActivity
    }

    ///-----------------------------------------------------------------------------------------------
    /// SDK OBJECTS REGISTRATION
    ///-----------------------------------------------------------------------------------------------
    companion object {
        /**
         * Kept in registration order; register, unregister and onActivityResult lock on this list
         * itself.
         */
        private val sm_EDiPSDKObjectsArray = ArrayList<EDiPSDKObject>()

        fun registerEDiPSDKObject(edipSDKObject: EDiPSDKObject) {
            // BE CAREFULL TO REMOVE THE EDiPSDKObject AFTER POST: a simple strong reference will never make your object released!
            synchronized(sm_EDiPSDKObjectsArray) {
                // The contains check makes a repeated registration a no-op, so each object gets
                // one callback per result.
                if (!sm_EDiPSDKObjectsArray.contains(edipSDKObject)) {
                    sm_EDiPSDKObjectsArray.add(edipSDKObject)
                }
            }
        }

        fun unregisterEDiPSDKObject(edipSDKObject: EDiPSDKObject) {
            synchronized(sm_EDiPSDKObjectsArray) {
                if (sm_EDiPSDKObjectsArray.contains(edipSDKObject)) {
                    sm_EDiPSDKObjectsArray.remove(edipSDKObject)
                }
            }
        }

        /**
         * Every registered object sees every result, so each hook must filter by requestCode
         * itself, as PermissionsManager does.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            synchronized(sm_EDiPSDKObjectsArray) {
                for (curObject in sm_EDiPSDKObjectsArray) {
                    curObject.onActivityResult(requestCode, resultCode, data)
                }
            }
        }


        /**
         * Same broadcast for permission results; no object is skipped based on the request code.
         */
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
            for (curObject in sm_EDiPSDKObjectsArray) {
                curObject.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }


    ///-----------------------------------------------------------------------------------------------
    /// Activity Lifecycle
    ///-----------------------------------------------------------------------------------------------
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
    }
}
