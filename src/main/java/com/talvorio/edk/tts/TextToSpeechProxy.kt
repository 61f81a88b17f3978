/*
 * Sets up Android text-to-speech for Unity in two steps. initialize asks the system to check voice
 * data with request code 10090. If the check passes, onActivityResult creates the engine with this
 * object as its init listener; otherwise it opens the voice-data installer. onInit then selects US
 * English when that language is reported available, or shows a toast on failure. speak flushes
 * queued speech and does nothing until the engine exists, and destroy shuts the engine down.
 */
package com.talvorio.edk.tts

import android.content.Intent
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast

import com.talvorio.edk.core.EDiPSDKObject
import com.talvorio.edk.core.IEDiPSDKObjectActivity

import java.util.Locale

class TextToSpeechProxy(_unityObjectName:String, _edipActivity:IEDiPSDKObjectActivity):EDiPSDKObject(_unityObjectName, _edipActivity), TextToSpeech.OnInitListener {
	private val TAG = "TextToSpeechProxy"
	private val ACTION_CHECK_TTS_DATA_CODE = 10090
	private var m_TTS:TextToSpeech? = null

	fun initialize() {
		Log.d(TAG, "initialize")
		registerEDiPSDKObject(this)
		val checkIntent = Intent()
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
		edipActivity.startActivityForResult(checkIntent, ACTION_CHECK_TTS_DATA_CODE)
	}

	fun destroy() {
		unregisterEDiPSDKObject(this)
		m_TTS?.shutdown()
		m_TTS = null
	}

	fun speak(text: String, uniqueId:String) {
		// From Lollipop on, the overload taking an utterance id is used, so uniqueId tags the
		// utterance; older versions speak without an id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.d(TAG, "speak() / >= Build.VERSION_CODES.LOLLIPOP/")
			m_TTS?.speak(text, TextToSpeech.QUEUE_FLUSH, null, uniqueId)
		} else {
			Log.d(TAG, "speak() / < Build.VERSION_CODES.LOLLIPOP/")
			m_TTS?.speak(text, TextToSpeech.QUEUE_FLUSH, null)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if(requestCode == ACTION_CHECK_TTS_DATA_CODE) {
			Log.d(TAG, "onActivityResult - ACTION_CHECK_TTS_DATA_CODE")
			if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Log.d(TAG, "onActivityResult - CHECK_VOICE_DATA_PASS")
				m_TTS = TextToSpeech(edipActivity.getActivity(), this)
			} else {
				Log.d(TAG, "onActivityResult - error")
				val installIntent = Intent()
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
				edipActivity.startActivity(installIntent)
			}
		}
	}

	override fun onInit(initStatus:Int) {
		Log.d(TAG, "onInit")
		when(initStatus) {
			TextToSpeech.SUCCESS -> {
				Log.d(TAG, "onInit - SUCCESS")
				// Only an exact LANG_AVAILABLE result sets US English; any other result, including
				// the country-level match codes, leaves the engine's default language.
				if(m_TTS?.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE) {
					Log.d(TAG, "m_TTS?.language = Locale.US")
					m_TTS?.language = Locale.US
				}
			}
			TextToSpeech.ERROR -> {
				Log.d(TAG, "onInit - ERROR")
				Toast.makeText(edipActivity.getActivity(), "Sorry! Text To Speech failed...", Toast.LENGTH_LONG).show()
			}
			else -> {
				Log.d(TAG, "onInit - $initStatus")
			}
		}
	}
}
