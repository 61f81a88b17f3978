// Stand-in for Google's sign-in service (a sign-in service is not rebuilt here): the sign-in
// screen answers with an intent that carries the account under EXTRA_ACCOUNT (a Bundle with
// "email", "id" and "idToken") or a failure Status under EXTRA_STATUS.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val EXTRA_ACCOUNT = "googleSignInAccount"
    const val EXTRA_STATUS = "googleSignInStatus"

    internal var lastSignedInAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastSignedInAccount

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account: Bundle? = data?.getBundleExtra(EXTRA_ACCOUNT)
        if (account == null) {
            val status: Status = data?.getParcelableExtra(EXTRA_STATUS) ?: Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
            return Tasks.forException(ApiException(status))
        }
        val signedIn = GoogleSignInAccount(account.getString("email"), account.getString("id"), account.getString("idToken"))
        lastSignedInAccount = signedIn
        return Tasks.forResult(signedIn)
    }
}

class GoogleSignInAccount(val email: String?, val id: String?, val idToken: String?)

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
            .setPackage("com.google.android.gms")
            .putExtra("serverClientId", options.serverClientId)

    fun signOut(): Task<Void> {
        GoogleSignIn.lastSignedInAccount = null
        return Tasks.forResult(null)
    }
}

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }

    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        /**
         * Does nothing here, unlike Play services, which adds the email scope.
         */
        fun requestEmail(): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId)
    }
}
