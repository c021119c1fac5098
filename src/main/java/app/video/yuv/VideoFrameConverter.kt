/*
 * Converts WebRTC I420 frames into NV21 byte arrays, which hold a full Y plane followed by
 * interleaved V/U pairs, and wraps NV21 data back into WebRTC frames. toNV21ByteArray copies
 * directly when the Y plane has no row padding and no rotation is needed. Otherwise it falls back
 * to a per-pixel loop that maps each destination pixel to a source index through
 * getRotatedPlaneIndex.
 */
package app.video.yuv

import android.graphics.ImageFormat
import android.graphics.YuvImage
import com.privator.core_av.capturer.video.YuvFrame
import org.webrtc.NV21Buffer
import org.webrtc.VideoFrame

internal fun toNV21ByteArray(buffer: VideoFrame.I420Buffer, rotation: Int): ByteArray {
    // NV21 needs width*height luma bytes plus half as many chroma bytes: a 640x480 frame gives
    // 307200 + 153600 = 460800.
    val nv21ByteArray = ByteArray(buffer.width * buffer.height * 3 / 2)
    if (buffer.strideY == buffer.width && rotation == 0) {
        // Bulk-copies the whole Y plane into the start of the array, which is valid only because
        // the rows have no padding on this path.
        buffer.dataY[nv21ByteArray, 0, buffer.width * buffer.height]
        var dstIndex = buffer.width * buffer.height
        for (row in 0 until buffer.height / 2) {
            for (column in 0 until buffer.width / 2) {
                // The chroma planes are read through their own strides, so padded U/V planes are
                // fine on this path.
                // NV21 stores V before U in each pair, one pair per 2x2 luma block.
                nv21ByteArray[dstIndex++] = buffer.dataV[column + row * buffer.strideV]
                nv21ByteArray[dstIndex++] = buffer.dataU[column + row * buffer.strideU]
            }
        }
    } else {
        fillNV21Buffer(buffer, rotation, nv21ByteArray)
    }
    return nv21ByteArray
}

internal fun fillNV21Buffer(buffer: VideoFrame.I420Buffer, rotation: Int, nv21ByteArray: ByteArray) {
    val uvBase = buffer.width * buffer.height
    // At 90 or 270 degrees the output is transposed, so a 640x480 frame is written in rows of 480.
    val dstStride = if (isSidewaysRotation(rotation)) buffer.height else buffer.width
    for (l in 0 until buffer.height) {
        for (m in 0 until buffer.width) {
            val dstLy = if (isSidewaysRotation(rotation)) m else l
            val dstLx = if (isSidewaysRotation(rotation)) l else m

            val ySrcIndex = getRotatedPlaneIndex(buffer, rotation, l, m, /* isChromaPlane= */false, buffer.strideY)
            nv21ByteArray[dstLx + (dstLy * dstStride)] = buffer.dataY[ySrcIndex]
            // Chroma is sampled only in the top-left quarter of the loop, giving one V/U pair per
            // 2x2 luma block.
            if (m < buffer.width / 2 && l < buffer.height / 2) {
                val uvDstBaseIndex = uvBase + (dstLx + (dstLy * dstStride) / 2) * 2
                val uvSrcIndexV = getRotatedPlaneIndex(buffer, rotation, l, m, true, buffer.strideV)
                nv21ByteArray[uvDstBaseIndex] = buffer.dataV[uvSrcIndexV]
                val uvSrcIndexU = getRotatedPlaneIndex(buffer, rotation, l, m, true, buffer.strideU)
                nv21ByteArray[uvDstBaseIndex + 1] = buffer.dataU[uvSrcIndexU]
            }
        }
    }
}

internal fun getRotatedPlaneIndex(
        buffer: VideoFrame.I420Buffer,
        rotation: Int,
        lx: Int,
        ly: Int,
        isChromaPlane: Boolean,
        srcStride: Int
): Int {
    // Chroma planes are half the luma size in each dimension.
    var srcWidth = buffer.width
    var srcHeight = buffer.height
    if (isChromaPlane) {
        srcWidth /= 2
        srcHeight /= 2
    }

    srcHeight -= 1
    var swapX = srcWidth - 1 - ly
    val swapY = srcHeight - lx
    val srcIndex: Int

    // Traced with row l and column m, passed as lx and ly, where w and h are the plane size:
    // rotation 0 gives m + l*stride, 90 gives m + (h-1-l)*stride, 180 gives (w-1-m) +
    // (h-1-l)*stride, and 270 gives (w-1-m) + l*stride.
    if (rotation < 180) {
        swapX = ly
    }

    if (rotation % 270 == 0) {
        srcIndex = lx
    } else {
        srcIndex = swapY
    }
    return swapX + srcIndex * srcStride
}

internal fun isSidewaysRotation(rotation: Int): Boolean = rotation == 90 || rotation == 270


fun VideoFrame.toYuvFrame(): YuvFrame {
    // The converted I420 buffer is released in finally, even when the conversion throws; the
    // returned frame keeps only the copied bytes.
    val i420Buffer = this.buffer.toI420()
    try {
        return YuvFrame(toNV21ByteArray(i420Buffer, this.rotation), ImageFormat.NV21, this.rotatedWidth, this.rotatedHeight, this.rotation, this.timestampNs, null)
    } finally {
        i420Buffer.release()
    }
}

fun YuvFrame.toVideoFrame(callback: Runnable): VideoFrame {
    // The cast requires YuvFrame to be a YuvImage. The callback is handed to NV21Buffer as its
    // release callback.
    val buffer = NV21Buffer((this as YuvImage).yuvData, this.width, this.height, callback)
    return VideoFrame(buffer, this.rotation, this.timestamp)
}
