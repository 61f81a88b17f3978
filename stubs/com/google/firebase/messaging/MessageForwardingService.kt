// Stand-in for Firebase's Unity messaging service (not served by any registry here): it takes the
// forwarded intent by starting the service with it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class MessageForwardingService : Service() {
    companion object {
        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
