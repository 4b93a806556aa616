// Stand-in for a camera frame (Robolectric has no camera): an ImageProxy over a luminance (Y) buffer, as the
// scanner's analyzer receives it; qrFrame() paints a QR code into one.
package io.torvarex.stubs

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

/** A YUV_420_888 frame with one plane: [y], [width] bytes a row, one byte a pixel. */
class StandInFrame(private val width: Int, private val height: Int, val y: ByteArray) : ImageProxy {
    private var crop = Rect(0, 0, width, height)
    private val stamp = System.nanoTime()

    var closed = false
        private set

    private val plane = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = width
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
    }

    private val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = stamp
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {
            exifBuilder.setOrientationDegrees(0)
        }
    }

    override fun close() {
        closed = true
    }

    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) {
        crop = rect ?: Rect(0, 0, width, height)
    }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null
}

/** A frame of about [size]×[size] (more when the code needs it) showing [text] as a QR code: dark 0, light 255. */
fun qrFrame(text: String, size: Int = 400): StandInFrame {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val y = ByteArray(m.width * m.height) { i -> if (m.get(i % m.width, i / m.width)) 0 else 255.toByte() }
    return StandInFrame(m.width, m.height, y)
}
