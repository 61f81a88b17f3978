// Stand-in for Firebase ML Vision's barcode detector (not served): decodes QR codes through
// QrCodeDecoder.
package com.google.firebase.ml.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.mlkit.vision.barcode.BarcodeFormatsBuilder
import com.google.mlkit.vision.barcode.QrCodeDecoder
import java.io.IOException

class FirebaseVisionBarcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = QrCodeDecoder.FORMAT_QR_CODE
    }
}

class FirebaseVisionBarcodeDetectorOptions private constructor(internal val formats: Int) {
    class Builder : BarcodeFormatsBuilder<FirebaseVisionBarcodeDetectorOptions>(::FirebaseVisionBarcodeDetectorOptions)
}

class FirebaseVisionBarcodeDetector internal constructor(private val options: FirebaseVisionBarcodeDetectorOptions) {
    private var closed = false

    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionBarcode>> {
        if (closed) return Tasks.forException(IllegalStateException("This detector is already closed"))
        // Rotation and format are ignored here and frames are read as NV21, unlike ML Vision,
        // which honours both.
        val metadata = image.metadata
        return QrCodeDecoder.detect(options.formats, image.bytes, metadata.width, metadata.height, ::FirebaseVisionBarcode)
    }

    @Throws(IOException::class)
    fun close() {
        closed = true
    }
}
