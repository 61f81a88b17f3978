// Stand-in for ML Kit's barcode scanner (served, but its detector is a native Android library the
// JVM can't load): the client decodes QR codes through QrCodeDecoder.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder : BarcodeFormatsBuilder<BarcodeScannerOptions>(::BarcodeScannerOptions)
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    private var closed = false

    fun process(image: InputImage): Task<List<Barcode>> {
        if (closed) return Tasks.forException(IllegalStateException("This detector is already closed"))
        return QrCodeDecoder.detect(options.formats, image.bytes, image.width, image.height, ::Barcode)
    }

    fun close() {
        closed = true
    }
}
