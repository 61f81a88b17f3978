/*
 * Checks that BarcodeReader sends only the first QR code of a frame to Unity as BarCodeDetected,
 * sends nothing for a blank frame, and sends nothing unless it is initialized and not yet
 * destroyed.
 */
package com.talvorio.edk.barcode

import com.talvorio.edk.idleMainLooper
import com.talvorio.edk.launchGame
import com.talvorio.edk.qrFrame
import com.talvorio.edk.unityMessages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeReaderTest {
    private val reader = BarcodeReader("Barcode", launchGame())

    @After
    fun destroy() = reader.destroy()

    /**
     * Every call uses a 320x300 frame at rotation 90 and returns all Unity messages logged so far,
     * not just those from this call.
     */
    private fun detect(frame: ByteArray): List<String> {
        reader.detect(frame, 320, 300, 90)
        idleMainLooper()
        return unityMessages()
    }

    @Test
    fun theFirstCodeOfAFrameIsSent() {
        reader.initialize()
        assertEquals(listOf("Barcode.BarCodeDetected: top"), detect(qrFrame(320, 300, "top" to (20 to 10), "bottom" to (160 to 170))))
    }

    @Test
    fun aFrameWithoutACodeSendsNothing() {
        reader.initialize()
        assertEquals(emptyList<String>(), detect(qrFrame(320, 300)))
    }

    @Test
    fun nothingIsSentBeforeInitializeOrAfterDestroy() {
        val frame = qrFrame(320, 300, "code" to (100 to 100))
        // This call comes before initialize; the single assertion at the end covers it too,
        // because messages accumulate.
        detect(frame)
        reader.initialize()
        reader.destroy()
        assertEquals(emptyList<String>(), detect(frame))
    }
}
