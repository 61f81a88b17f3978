/*
 * Receives the decoded text of each QR code that BarcodeScanner finds.
 */
package com.lanvedor.unity

interface BarcodeScannerResultCallback {
    fun qrCodeDetected(rawValue: String)
}
