// Stand-in for ML Kit's barcode result (its detector is a native Android library the JVM can't
// load): a QR code found by QrCodeDecoder.
package com.google.mlkit.vision.barcode.common

import com.google.mlkit.vision.barcode.QrCodeDecoder

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = QrCodeDecoder.FORMAT_QR_CODE
    }
}
