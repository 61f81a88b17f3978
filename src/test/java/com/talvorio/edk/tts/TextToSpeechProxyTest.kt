/*
 * Tests how TextToSpeechProxy starts up. initialize first starts Android's voice-data check, and
 * only a passing answer creates a TextToSpeech engine; a failing answer opens the voice-data
 * installer instead. The tests then call the engine's init listener by hand to check the locale
 * choice and the error toast.
 */
package com.talvorio.edk.tts

import android.speech.tts.TextToSpeech
import com.talvorio.edk.launchGame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TextToSpeechProxyTest {
    private val game = launchGame()
    private val speech = TextToSpeechProxy("Speech", game)

    @After
    fun destroy() = speech.destroy()

    /** Runs the voice-data check that initialize starts, answered with [result]. */
    private fun check(result: Int) {
        speech.initialize()
        // initialize starts the check for a result, which is answered with no data intent.
        val check = shadowOf(game).nextStartedActivityForResult.intent
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.action)
        shadowOf(game).receiveResult(check, result, null)
    }

    /**
     * Shadow of the most recent engine; getLastTextToSpeechInstance is null when no engine was
     * created.
     */
    private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun aPassedCheckCreatesTheEngineThatSpeaks() {
        check(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
        speech.speak("Level up", "line-1")
        assertEquals("Level up", engine().lastSpokenText)
        // speak flushes the queue rather than adding to it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().queueMode)
    }

    @Test
    fun aFailedCheckOpensTheInstallerAndCreatesNoEngine() {
        check(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL)
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(game).nextStartedActivity.action)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun localeUsIsSetOnlyWhenExactlyAvailable() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        check(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        // With Locale.US itself listed, the engine's language is not set to US.
        assertNotEquals(Locale.US, engine().currentLanguage)

        // reset clears the languages listed earlier before the second run.
        ShadowTextToSpeech.reset()
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        check(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        // With only Locale.ENGLISH listed, the engine's language is set to US.
        assertEquals(Locale.US, engine().currentLanguage)
    }

    @Test
    fun anEngineErrorShowsTheToast() {
        check(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
        engine().onInitListener.onInit(TextToSpeech.ERROR)
        // An ERROR result from the engine shows exactly this toast text.
        assertEquals("Sorry! Text To Speech failed...", ShadowToast.getTextOfLatestToast())
    }
}
