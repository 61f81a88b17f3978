/*
 * Lets Unity pick or create a document through the system picker, then read or write its bytes.
 * pickFile and openFile both launch the picker with request code 33333. When it returns RESULT_OK
 * with a URI, that URI goes to Unity's "OnUriSelected" message as a string. Unity later passes the
 * string back to the byte methods, which open it through the activity's content resolver.
 */
package com.talvorio.edk.saf

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.talvorio.edk.core.EDiPSDKObject
import com.talvorio.edk.core.IEDiPSDKObjectActivity

class StorageAccessFramework(_unityObjectName:String, _edipActivity:IEDiPSDKObjectActivity):EDiPSDKObject(_unityObjectName, _edipActivity) {
	companion object {
		const val OPEN_DOCUMENT_REQUEST_CODE = 33333
		const val UNITY_CALLBACK_OnUriSelected = "OnUriSelected"
	}

	fun initialize(){
		registerEDiPSDKObject(this)
	}

	fun destroy(){
		unregisterEDiPSDKObject(this)
	}

	override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?){
		// A cancelled picker, or a reply without a URI, sends nothing to Unity.
		if(requestCode == OPEN_DOCUMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			if (data != null && data.data != null) {
				var uri: Uri? = data.data
				// Hand the selected document URI to Unity.
				edipActivity.unitySendMessage(unityObjectName, UNITY_CALLBACK_OnUriSelected, uri!!.toString())
			}
		}
	}

	//mime : "image/jpeg"
	//mime : "*/*"
	fun pickFile(mime:String){
		val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
		intent.addCategory(Intent.CATEGORY_OPENABLE)
		intent.setType(mime)
		edipActivity.startActivityForResult(intent, OPEN_DOCUMENT_REQUEST_CODE)
	}

	fun openFile(mime:String, forWriting:Boolean){
		// Creating and opening share one request code, so both results reach Unity through the
		// same callback.
		val action = if(forWriting) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT
		val intent = Intent(action)
		intent.addCategory(Intent.CATEGORY_OPENABLE)
		intent.setType(mime)
		edipActivity.startActivityForResult(intent, OPEN_DOCUMENT_REQUEST_CODE)
	}

	fun getAllBytesFromUri(uriString:String):ByteArray{
		try {
			val uri = Uri.parse(uriString)
			val inputstream = edipActivity.getActivity().getContentResolver().openInputStream(uri)
			inputstream?.use {
				return it.readBytes()
			}
		} catch (e:  Exception) {

		}

		// Any exception or a null stream yields an empty array, so an empty document and a failure
		// look the same.
		return ByteArray(0)
	}

	fun writeAllBytesFromUri(uriString:String, bytes:ByteArray):Int{
		try {
			val uri = Uri.parse(uriString)
			val outputstream = edipActivity.getActivity().getContentResolver().openOutputStream(uri)
			outputstream?.use {
				it.write(bytes)
				return bytes.size
			}
		} catch (e:  Exception) {

		}

		// Returns the number of bytes written, or 0 after any exception or a null stream.
		return 0
	}
}
