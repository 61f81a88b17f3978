// Stand-in for ML Kit's input image (its detector is a native Android library the JVM can't load):
// a camera frame's bytes as given, refused for a rotation other than 0, 90, 180 or 270.
package com.google.mlkit.vision.common

class InputImage private constructor(val bytes: ByteArray, val width: Int, val height: Int, val rotationDegrees: Int, val format: Int) {
    companion object {
        @JvmStatic
        fun fromByteArray(byteArray: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int): InputImage {
            require(rotationDegrees in intArrayOf(0, 90, 180, 270)) { "Invalid rotation. Only 0, 90, 180, 270 are supported. Got $rotationDegrees" }
            return InputImage(byteArray, width, height, rotationDegrees, format)
        }
    }
}
