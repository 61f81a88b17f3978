/*
 * Wraps Google Sign-In for a Unity caller. initialize builds sign-in options that request an ID
 * token for the given client ID and the user's email, and creates the client once. signIn launches
 * the sign-in activity with request code 10000, and onActivityResult turns the reply into an
 * account task. On success, the email, account id and ID token are cached and Unity's "SignedIn"
 * message receives the token; an ApiException sends "SigningInFailed" with the status code name
 * instead. signIn and signOut do nothing until initialize has created the client.
 */
package com.talvorio.edk.googlesignin

import android.content.Intent
import android.util.Log

import com.talvorio.edk.core.EDiPSDKObject
import com.talvorio.edk.core.IEDiPSDKObjectActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInHelper(val _unityObjectName:String, _edipActivity:IEDiPSDKObjectActivity):EDiPSDKObject(_unityObjectName, _edipActivity) {
	private val TAG = "GoogleSignInHelper"
	private var m_googleSignInOptions:GoogleSignInOptions? = null
	private var m_googleSignInClient:GoogleSignInClient? = null
	private var email:String? = null
	private var id:String? = null
	private var idToken:String? = null
	internal val GOOGLE_SIGN_IN_REQUEST_CODE = 10000


	fun initialize(clientId:String):Boolean {
		registerEDiPSDKObject(this)
		m_googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(clientId)
				.requestEmail()
				.build()

		if(m_googleSignInOptions == null)
			return false

		// The client is created only on the first call, so a later call with another clientId
		// rebuilds the options but keeps the existing client.
		if(m_googleSignInClient == null)
			m_googleSignInClient = GoogleSignIn.getClient(edipActivity.getActivity(), m_googleSignInOptions!!)

		return true
	}

	fun destroy() {
		unregisterEDiPSDKObject(this)
	}

	fun signIn(): Boolean {
		if(m_googleSignInClient == null)
			return false

		m_googleSignInClient?.let {
			it.signInIntent?.let {
				// True only means the sign-in activity was launched; the outcome arrives later
				// through onActivityResult.
				edipActivity.getActivity().startActivityForResult(it, GOOGLE_SIGN_IN_REQUEST_CODE)
				return true
			}
		}

		return false
	}

	fun signOut() {
		if(m_googleSignInClient == null)
			return

		// Cached account values are cleared at once, without waiting for the client's asynchronous
		// sign-out task.
		email = null
		id = null
		idToken = null

		m_googleSignInClient?.let {
			it.signOut()
		}
	}

	override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
		if(requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
			val task = GoogleSignIn.getSignedInAccountFromIntent(data)!!
			handleSignInResult(task)
		}
	}

	private fun invokeSignedIn() {
		// A missing ID token reaches Unity as an empty string, not null.
		edipActivity.unitySendMessage(unityObjectName, "SignedIn", idToken?:"")
	}

	private fun invokeSigningInFailed(e:ApiException) {
		Log.d(TAG, "invokeSigningInFailed statusCode=" + GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))

		edipActivity.unitySendMessage(unityObjectName, "SigningInFailed", "statusCode=" + GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
	}

	private fun handleSignInResult(completedTask:Task<GoogleSignInAccount>) {
		Log.d(TAG, "handleSignInResult")

		try {
			// getResult rethrows a failed sign-in as ApiException, which the catch below turns
			// into the SigningInFailed message.
			val account = completedTask.getResult(ApiException::class.java)!!
			email = account.email
			id = account.id
			idToken = account.idToken
			// Signed in successfully
			invokeSignedIn()
		} catch(e:ApiException) {
			invokeSigningInFailed(e)
		}
	}
}
