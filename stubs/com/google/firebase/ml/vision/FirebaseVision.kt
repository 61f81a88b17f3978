// Stand-in for Firebase ML Vision (not served): hands out the barcode detector, which decodes QR
// codes through QrCodeDecoder.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions

class FirebaseVision private constructor() {
    companion object {
        private val instance = FirebaseVision()

        @JvmStatic
        fun getInstance() = instance
    }

    fun getVisionBarcodeDetector(options: FirebaseVisionBarcodeDetectorOptions) = FirebaseVisionBarcodeDetector(options)
}
