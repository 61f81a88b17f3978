/*
 * Tests sign-in through GoogleSignInHelper. signIn opens the sign-in screen for a result. The
 * answer intent holds an account bundle or a status under GoogleSignIn's extras, and that decides
 * whether SignedIn or SigningInFailed goes to Unity. Neither signIn nor signOut has any effect
 * until initialize has been given a client id.
 */
package com.talvorio.edk.googlesignin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.talvorio.edk.launchGame
import com.talvorio.edk.unityMessages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSignInHelperTest {
    private val game = launchGame()
    private val signIn = GoogleSignInHelper("SignIn", game)

    @After
    fun destroy() = signIn.destroy()

    /**
     * The bundle carries email, id and idToken; a null token is stored as null.
     */
    private fun account(idToken: String?) = Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, Bundle().apply {
        putString("email", "player@example.com")
        putString("id", "42")
        putString("idToken", idToken)
    })

    /** Signs in and answers the sign-in screen with [answer]. */
    private fun signInAnswered(answer: Intent?) {
        // signIn returns true only once initialized, so every answered test also proves the helper
        // was initialized.
        assertTrue(signIn.signIn())
        shadowOf(game).receiveResult(shadowOf(game).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
    }

    @Test
    fun anAccountIsSignedInWithItsIdTokenOrAnEmptyOne() {
        signIn.initialize("client-1")
        signInAnswered(account("token-1"))
        signInAnswered(account(null))
        // A null idToken is sent as an empty message, not as "null".
        assertEquals(listOf("SignIn.SignedIn: token-1", "SignIn.SignedIn: "), unityMessages())
    }

    @Test
    fun aFailureNamesItsStatusAndNoAccountIsACancel() {
        signIn.initialize("client-1")
        // An answer with no intent at all counts as SIGN_IN_CANCELLED.
        signInAnswered(null)
        // A status extra fails with the name of its status code.
        signInAnswered(Intent().putExtra(GoogleSignIn.EXTRA_STATUS, Status(CommonStatusCodes.NETWORK_ERROR)))
        assertEquals(listOf("SignIn.SigningInFailed: statusCode=SIGN_IN_CANCELLED", "SignIn.SigningInFailed: statusCode=NETWORK_ERROR"), unityMessages())
    }

    @Test
    fun nothingHappensBeforeInitialize() {
        assertFalse(signIn.signIn())
        assertNull(shadowOf(game).nextStartedActivityForResult)
    }

    @Test
    fun signOutSignsTheClientOutOnlyOnceInitialized() {
        signIn.initialize("client-1")
        signInAnswered(account("token-1"))
        // A second helper that was never initialized signs nobody out, so the account stays.
        GoogleSignInHelper("Other", game).signOut()
        assertNotNull(GoogleSignIn.getLastSignedInAccount(game))

        signIn.signOut()
        assertNull(GoogleSignIn.getLastSignedInAccount(game))
    }
}
