package com.talvorio.edk

import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talvorio.edk.core.EDiPActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The game's activity, launched as Android starts it, with its launch's own screens set aside. */
fun launchGame(): EDiPActivity =
    Robolectric.buildActivity(EDiPActivity::class.java).setup().get().also { shadowOf(it).clearNextStartedActivities() }

/** Every Unity message sent so far, as "object.method: message". */
fun unityMessages(): List<String> = ShadowLog.getLogsForTag("Unity").map { it.msg }

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/**
 * An NV21 camera frame as Unity's camera code hands it on: a white luma plane with each text drawn
 * as a QR code at its top-left corner, then neutral chroma.
 */
fun qrFrame(width: Int, height: Int, vararg codes: Pair<String, Pair<Int, Int>>): ByteArray {
    val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 255.toByte() else 128.toByte() }
    for ((text, corner) in codes) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) frame[(corner.second + y) * width + corner.first + x] = 0
            }
        }
    }
    return frame
}
