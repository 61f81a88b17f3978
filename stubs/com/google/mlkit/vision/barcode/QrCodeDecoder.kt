// Stand-in helper shared by the ML Kit and Firebase ML Vision stand-ins (ML Kit's detector is a
// native Android library the JVM can't load; Firebase ML Vision is not served): decodes the QR
// codes of an NV21 frame's luma plane with ZXing and answers through a Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

internal object QrCodeDecoder {
    /** The bit that both libraries give QR codes in their format masks. */
    const val FORMAT_QR_CODE = 256

    /**
     * Every QR code in the frame, top to bottom then left to right, made into [T]; none when the
     * formats asked for leave QR codes out.
     */
    fun <T> detect(formats: Int, nv21: ByteArray, width: Int, height: Int, make: (String) -> T): Task<List<T>> {
        if (formats and FORMAT_QR_CODE == 0) return Tasks.forResult(emptyList())
        return try {
            val luma = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
            val results = QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(luma)), mapOf(DecodeHintType.TRY_HARDER to true))
            val ordered = results.sortedWith(compareBy({ r -> r.resultPoints.minOf { it.y } }, { r -> r.resultPoints.minOf { it.x } }))
            Tasks.forResult(ordered.map { make(it.text) })
        } catch (e: NotFoundException) {
            Tasks.forResult(emptyList())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

/** The options builder of both libraries: the barcode formats to look for, as one mask. */
open class BarcodeFormatsBuilder<T> internal constructor(private val make: (Int) -> T) {
    private var formats = 0

    fun setBarcodeFormats(format: Int, vararg moreFormats: Int): BarcodeFormatsBuilder<T> = apply {
        formats = moreFormats.fold(format) { all, next -> all or next }
    }

    fun build(): T = make(formats)
}
