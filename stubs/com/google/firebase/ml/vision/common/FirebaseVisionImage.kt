// Stand-in for Firebase ML Vision's image and its metadata (not served): a camera frame's bytes as
// given, described by width, height, format and rotation.
package com.google.firebase.ml.vision.common

import java.nio.ByteBuffer

class FirebaseVisionImage private constructor(val bytes: ByteArray, val metadata: FirebaseVisionImageMetadata) {
    companion object {
        @JvmStatic
        fun fromByteBuffer(byteBuffer: ByteBuffer, metadata: FirebaseVisionImageMetadata): FirebaseVisionImage {
            val bytes = ByteArray(byteBuffer.remaining())
            byteBuffer.duplicate().get(bytes)
            return FirebaseVisionImage(bytes, metadata)
        }
    }
}

class FirebaseVisionImageMetadata private constructor(val width: Int, val height: Int, val format: Int, val rotation: Int) {
    companion object {
        const val IMAGE_FORMAT_NV21 = 17
        const val ROTATION_0 = 0
        const val ROTATION_90 = 1
        const val ROTATION_180 = 2
        const val ROTATION_270 = 3
    }

    class Builder {
        private var width = 0
        private var height = 0
        private var format = IMAGE_FORMAT_NV21
        private var rotation = ROTATION_0

        fun setWidth(width: Int): Builder = apply { this.width = width }

        fun setHeight(height: Int): Builder = apply { this.height = height }

        fun setFormat(format: Int): Builder = apply { this.format = format }

        fun setRotation(rotation: Int): Builder = apply { this.rotation = rotation }

        fun build() = FirebaseVisionImageMetadata(width, height, format, rotation)
    }
}
