/*
 * Scans NV21 camera frames for QR codes with Firebase ML Vision and sends the first decoded value
 * to a Unity object as a "BarCodeDetected" message. initialize must run first: it registers this
 * object and builds the QR-only detector. Until then, and after destroy clears it, detect does
 * nothing. Detection is asynchronous, so results reach onReceivedDetections through the task's
 * success listener. SaveDebugImage writes a frame's luma plane as a grayscale PNG for inspection.
 */
package com.talvorio.edk.barcode

import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import com.talvorio.edk.core.EDiPSDKObject
import com.talvorio.edk.core.IEDiPSDKObjectActivity
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class BarcodeReader(val _unityObjectName:String, _edipActivity: IEDiPSDKObjectActivity)  : EDiPSDKObject(_unityObjectName, _edipActivity)  {

    val TAG = "BarcodeReader"

    var m_detectorOptions :  FirebaseVisionBarcodeDetectorOptions ? = null
    var m_barcodeDetector : FirebaseVisionBarcodeDetector ? = null

    /**
     * Only the first barcode is reported, and only if its raw value is non-null; an empty list or
     * a null value sends nothing.
     */
    private fun onReceivedDetections(barcodes : List<FirebaseVisionBarcode> ) {

        if( barcodes.size > 0  ) {

            val firstBarcode    = barcodes.get(0)

            if( firstBarcode.rawValue != null ) {

                edipActivity.unitySendMessage( unityObjectName, "BarCodeDetected", firstBarcode.rawValue )
            }
        }

    }

    /**
     * nv21Bytes must hold an NV21 frame of width by height pixels, and rotationDegree is mapped to
     * a Firebase rotation constant.
     */
    fun detect( nv21Bytes : ByteArray ,  width :Int, height : Int,  rotationDegree : Int) {

        val byteBuffer = ByteBuffer.wrap( nv21Bytes );
        val rotation = rotationDegreeToRotation( rotationDegree )

        val metaData = FirebaseVisionImageMetadata.Builder()
            .setWidth( width )
            .setHeight( height )
            .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
            .setRotation(rotation)
            .build()

        val fbImage = FirebaseVisionImage.fromByteBuffer(byteBuffer , metaData)

        m_barcodeDetector?.let {
            // 결과 확인

            it.detectInImage(fbImage)?.let {
                // These listeners run when the task completes, after detect has already returned.
                it.addOnSuccessListener {
                    onReceivedDetections(it)

                }.addOnFailureListener { e ->

                    if( e.localizedMessage != null ) {
                        Log.e(TAG, "detectFailureListener: " + e.localizedMessage );
                    }
                }

            }

        }
    }


    /**
     * Only -90, 90, 180 and 270 are recognised; any other value, such as 45 or 360, means no
     * rotation.
     */
    private fun rotationDegreeToRotation( rotationDegree : Int  ) : Int {

        return when (rotationDegree) {

            -90, 270 -> FirebaseVisionImageMetadata.ROTATION_270
            90 -> FirebaseVisionImageMetadata.ROTATION_90
            180 -> FirebaseVisionImageMetadata.ROTATION_180
            else -> FirebaseVisionImageMetadata.ROTATION_0
        }

    }

    @Throws(IOException::class)
    fun destroy() {

        // Clearing the field makes later detect calls no-ops instead of using a closed detector.
        m_barcodeDetector?.close()
        m_barcodeDetector = null

        unregisterEDiPSDKObject( this )
    }

    fun initialize() : Boolean {

        registerEDiPSDKObject( this )

        // Other barcode formats are not detected.
        m_detectorOptions = FirebaseVisionBarcodeDetectorOptions.Builder()
            .setBarcodeFormats(   FirebaseVisionBarcode.FORMAT_QR_CODE )
            .build()


        m_barcodeDetector= FirebaseVision.getInstance().getVisionBarcodeDetector( m_detectorOptions!!)

        return true

    }

    /**
     * Reads only the first w*h bytes, the Y plane of an NV21 buffer, so buff must be at least that
     * long; for 640 by 480 that is 307200 bytes.
     */
    internal fun SaveDebugImage(w: Int, h: Int, buff: ByteArray , name : String ) {

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        for (y in 0 until h) {
            for (x in 0 until w) {
                // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255.
                val Y = buff[y * w + x].toInt() and 0xFF

                // Opaque gray: the luma value in the red, green and blue bytes.
                val gray =  (0xFF shl 24) or (Y shl 16) or (Y shl 8 ) or Y

                bitmap.setPixel( x, y , gray  )
            }
        }

        var fos: FileOutputStream? = null
        try {
            // The PNG goes under the app's folder in external storage; any failure here is only
            // printed, not rethrown.
            val dirPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + edipActivity.getActivity().packageName
            val path = dirPath + "/"+ name ;
            val dir = File( dirPath )

            if (!dir.exists()) {
                dir.mkdirs()
            }

            Log.d("Unity", "Saving Debug File: " + path)
            fos = FileOutputStream(path)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // Closing in finally releases the stream even when compress or open throws.
            try {
                if (fos != null) {
                    fos.close()
                    fos = null
                }
            } catch (e: IOException) {
                e.printStackTrace()
                fos = null
            }
        }
    }

}
