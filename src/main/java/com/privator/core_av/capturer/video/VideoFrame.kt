package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

interface VideoFrame {

    /**
     * Width of the frame
     */
    fun getWidth(): Int

    /**
     * Height of the frame
     */
    fun getHeight(): Int

    /**
     * Rotation applied to the frame
     */
    val rotation: Int

    /**
     * Timestamp of the frame
     */
    val timestamp: Long

    val byteArray: ByteArray

    fun get(): YuvImage

    /**
     * Write frame to a [Bitmap] with or without rotating it applying a crop or a scale
     * @param scaleRect [Rect] that has been already scaled and with the correct rotation e.g.:
     *  if original frame is 1280x720 and if you set width and height to 640x360
     *  and with a 90 deg rotation, you have to provide a Rect with 360x640
     * @param compressionRate int the compression rate
     * @param onSuccess a callback with the generated [Bitmap]
     * @param onError a callback with the error message
     */
    fun writeToBitmap(scaleRect: Rect, compressionRate: Int, onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit)

    /**
     * Write frame to a [Bitmap] covering the whole frame.
     * A default compression rate of 80% is applied to the write action.
     * @param onSuccess a callback with the generated [Bitmap]
     * @param onError a callback with the error message
     */
    fun writeToBitmap(onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit) {
        // Example: a 1280x720 frame gives Rect(0, 0, 1280, 720) at rate 80.
        writeToBitmap(Rect(0, 0, getWidth(), getHeight()), DEFAULT_COMPRESSION_RATE, onSuccess, onError)
    }

    /**
     * Write frame on a bitmap and save it on a file with or without rotating it applying a crop or a scale
     * @param filePath the file path where save the bitmap
     * @param scaleRect a Rect that has been already scaled and with the correct rotation e.g.:
     *  if frame is 1280x720 and you set width and height to 640x360
     *  and you have a 90 deg rotation, you have to provide a Rect with 360x640
     * @param compressionRate int the compression rate
     * @param onSuccess a callback with the generated [File]
     * @param onError a callback with the error message
     */
    fun writeToFile(filePath: String, scaleRect: Rect, compressionRate: Int, onSuccess: (File) -> Unit, onError: (String) -> Unit)

    /**
     * Write frame on a bitmap covering the whole frame and save it on a file.
     * A default compression rate of 80% is applied to the write action.
     * @param filePath the file path where save the bitmap
     * @param onSuccess a callback with the generated [File]
     * @param onError a callback with the error message
     */
    fun writeToFile(filePath: String, onSuccess: (File) -> Unit, onError: (String) -> Unit) {
        writeToFile(filePath, Rect(0, 0, getWidth(), getHeight()), DEFAULT_COMPRESSION_RATE, onSuccess, onError)
    }

    companion object {
        const val DEFAULT_COMPRESSION_RATE = 80
        /**
         * The default timestamp is elapsed realtime in nanoseconds, e.g. 1500 ms becomes
         * 1500000000 ns; the buffer is read as NV21.
         */
        fun create(buffer: ByteBuffer, width: Int, height: Int, rotation: Int = 0, timestamp : Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())) : YuvFrame = YuvFrame(buffer, ImageFormat.NV21, width, height, rotation, timestamp)
    }
}
