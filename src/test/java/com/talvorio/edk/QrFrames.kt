package com.talvorio.edk

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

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
