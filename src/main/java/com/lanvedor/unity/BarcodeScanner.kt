/*
 * Wraps an ML Kit barcode client limited to QR codes and feeds it NV21 camera frames. initialize
 * must run before detect, because the client only exists after it and detect does nothing while it
 * is null. Each frame is processed asynchronously, and on success every decoded raw value goes to
 * the stored callback. destroy closes the client, after which detect again does nothing.
 */
package com.lanvedor.unity

import android.graphics.ImageFormat
import android.util.SparseIntArray
import android.view.Surface
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class BarcodeScanner
{
    private var barcodeScannerOptions: BarcodeScannerOptions? = null
    private var barcodeScanner: com.google.mlkit.vision.barcode.BarcodeScanner? = null
    private var resultCallback: BarcodeScannerResultCallback? = null

    companion object {
        private val ORIENTATIONS = SparseIntArray()
    }

    // The table lives in the companion object, so the size check fills it only for the first
    // instance.
    init {
        if (ORIENTATIONS.size() == 0) {
            ORIENTATIONS.append(Surface.ROTATION_0, 0)
            ORIENTATIONS.append(Surface.ROTATION_90, 90)
            ORIENTATIONS.append(Surface.ROTATION_180, 180)
            ORIENTATIONS.append(Surface.ROTATION_270, 270)
        }
    }

    fun initialize(resultCallback: BarcodeScannerResultCallback): Boolean {
        this.resultCallback = resultCallback
        barcodeScannerOptions = BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions!!)
        return true
    }

    fun destroy() {
        barcodeScanner?.close()
        barcodeScanner = null
    }

    // The rotationDegree is passed to ML Kit unchanged, so the caller must supply the frame's
    // rotation.
    fun detect(nv21Bytes: ByteArray, width: Int, height: Int, rotationDegree: Int) {
        val img = InputImage.fromByteArray(nv21Bytes, width, height, rotationDegree, ImageFormat.NV21)

        barcodeScanner?.process(img)
            ?.addOnSuccessListener {
                onReceivedDetections(it)
            }
            ?.addOnFailureListener {
                // Failed detections are ignored.
            }
    }

    // Calls the callback once per barcode that has a raw value, in list order, and skips barcodes
    // without one.
    private fun onReceivedDetections(barcodeList: List<Barcode>) {
        if(barcodeList.isEmpty())
            return

        if(resultCallback == null)
            return

        for(barcode in barcodeList) {
            val rawValue = barcode.rawValue
            if(rawValue != null)
                resultCallback?.qrCodeDetected(rawValue)
        }
    }
}
