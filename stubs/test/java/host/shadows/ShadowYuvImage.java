// Stand-in for Android's native YuvImage JPEG encoder on the Robolectric host: NV21 to RGB, then a
// real JPEG through javax.imageio.
package host.shadows;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Encodes NV21 images; other formats give false. The fields are read directly, because
 * subclasses may override getWidth/getHeight.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realYuvImage;

    /**
     * Checks its arguments and evens out the rectangle as the platform does, then writes the part
     * of the image inside it as a JPEG of the given quality.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int format = ReflectionHelpers.getField(realYuvImage, "mFormat");
        byte[] data = ReflectionHelpers.getField(realYuvImage, "mData");
        int[] strides = ReflectionHelpers.getField(realYuvImage, "mStrides");
        int width = ReflectionHelpers.getField(realYuvImage, "mWidth");
        int height = ReflectionHelpers.getField(realYuvImage, "mHeight");

        if (!new Rect(0, 0, width, height).contains(rectangle)) {
            throw new IllegalArgumentException("rectangle is not inside the image");
        }
        if (quality < 0 || quality > 100) throw new IllegalArgumentException("quality must be 0..100");
        if (stream == null) throw new IllegalArgumentException("stream cannot be null");
        if (format != ImageFormat.NV21) return false;

        // NV21 chroma covers 2x2 blocks, so left, top, width and height become even.
        int outWidth = rectangle.width() & ~1;
        int outHeight = rectangle.height() & ~1;
        rectangle.left &= ~1;
        rectangle.top &= ~1;
        rectangle.right = rectangle.left + outWidth;
        rectangle.bottom = rectangle.top + outHeight;

        BufferedImage image = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_RGB);
        int chromaStart = strides[0] * height;
        for (int y = 0; y < outHeight; y++) {
            int row = rectangle.top + y;
            for (int x = 0; x < outWidth; x++) {
                int column = rectangle.left + x;
                int luma = data[row * strides[0] + column] & 0xFF;
                int chroma = chromaStart + (row / 2) * strides[1] + (column / 2) * 2;
                int v = (data[chroma] & 0xFF) - 128;
                int u = (data[chroma + 1] & 0xFF) - 128;
                // Full-range BT.601, as JPEG's YCbCr.
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344136 * u - 0.714136 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
