/*
 * Checks that BarcodeScanner hands every QR code it reads to its callback, collected here in
 * order, and that it refuses a rotation that is not a quarter turn.
 */
package com.lanvedor.unity

import com.talvorio.edk.idleMainLooper
import com.talvorio.edk.qrFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerTest {
    private val found = ArrayList<String>()
    private val scanner = BarcodeScanner().apply {
        initialize(object : BarcodeScannerResultCallback {
            override fun qrCodeDetected(rawValue: String) {
                found.add(rawValue)
            }
        })
    }

    @After
    fun destroy() = scanner.destroy()

    @Test
    fun eachCodeOfAFrameIsReportedOnceInOrder() {
        // Both 120-pixel codes fit inside the 320x300 frame: first spans x 20–139 and y 10–129,
        // second spans x 160–279 and y 170–289.
        scanner.detect(qrFrame(320, 300, "first" to (20 to 10), "second" to (160 to 170)), 320, 300, 270)
        scanner.detect(qrFrame(320, 300), 320, 300, 0)
        // The check runs only after the main looper is idled, so results delivered through it are
        // counted.
        idleMainLooper()
        assertEquals(listOf("first", "second"), found)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aRotationThatIsNotAQuarterTurnIsRefused() {
        // The exception is expected from detect itself, before any result exists.
        scanner.detect(qrFrame(320, 300), 320, 300, 45)
    }
}
