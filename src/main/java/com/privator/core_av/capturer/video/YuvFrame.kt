/*
 * Wraps a YUV byte array as a YuvImage that is also a VideoFrame, and turns a cropped region of it
 * into JPEG data. writeToFile and writeToBitmap both queue their work on a lazily created
 * WeakHandler and compress the region with compressToJpeg. They report a File, a Bitmap or an
 * error message through callbacks instead of returning a value. writeToBitmap decodes the JPEG in
 * two passes: first only its bounds, then the pixels with a power-of-two sample size from
 * calculateInSampleSize.
 */
package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.YuvImage
import com.badoo.mobile.util.WeakHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

class YuvFrame(
        override val byteArray: ByteArray,
        format: Int,
        @get:JvmName("getFrameWidth") val width: Int,
        @get:JvmName("getFrameHeight") val height: Int,
        override val rotation: Int = 0,
        override val timestamp: Long = 0,
        strides: IntArray?
) : YuvImage(byteArray, format, width, height, strides), VideoFrame {

    /**
     * Copies the buffer's remaining bytes into a new array, which advances the buffer's position
     * to its limit. The buffer itself is kept in byteBuffer.
     */
    internal constructor(
            byteBuffer: ByteBuffer,
            format: Int,
            width: Int,
            height: Int,
            rotation: Int = 0,
            timestamp: Long = 0,
            strides: IntArray? = null) : this(ByteArray(byteBuffer.remaining()).also { byteBuffer.get(it) }, format, width, height, rotation, timestamp, strides) {
        this.byteBuffer = byteBuffer
    }

    internal var byteBuffer: ByteBuffer? = null

    private val handler: WeakHandler by lazy { WeakHandler() }

    override fun getWidth() = width

    override fun getHeight() = height

    override fun get(): YuvImage = this

    override fun writeToFile(
            path: String,
            cutRegion: Rect,
            quality: Int,
            onSuccess: (File) -> Unit,
            onError: (String) -> Unit) {

        // The work runs after this method returns, so callers must rely on the callbacks and not
        // on the file existing yet.
        handler.post {
            runCatching {
                val file = File(path)
                file.parentFile?.mkdirs()
                // createNewFile only returns false when the file already exists. FileOutputStream
                // then overwrites it.
                file.createNewFile()
                FileOutputStream(file).use { out ->
                    compressToJpeg(cutRegion, quality, out)
                    out.flush()
                }
                onSuccess(file)
            }.onFailure {
                // Any exception from creating, writing or compressing ends here. A throwable
                // without a message gets this fixed text.
                onError(it.message ?: "Error converting YUV to bitmap")
            }
        }
    }

    override fun writeToBitmap(
            cutRegion: Rect,
            quality: Int,
            onSuccess: (Bitmap) -> Unit,
            onError: (String) -> Unit) {

        handler.post {
            runCatching {
                val out = ByteArrayOutputStream()
                compressToJpeg(cutRegion, quality, out)
                val byteArray = out.toByteArray()
                // The requested size equals the region's size, so sampling stays at 1 unless the
                // decoded JPEG is more than twice that in both dimensions.
                val bitmap = decodeSampledBitmapFromResource(byteArray, cutRegion.width(), cutRegion.height())
                out.flush()
                out.close()
                onSuccess(bitmap)
            }.onFailure {
                onError(it.message ?: "Error converting YUV to bitmap")
            }
        }
    }

    private fun decodeSampledBitmapFromResource(data: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, no pixels are allocated. Only outWidth and outHeight are
        // filled in for the calculation.
        BitmapFactory.decodeByteArray(data, 0, data.size, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(data, 0, data.size, options)
    }

    private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
    ): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}
