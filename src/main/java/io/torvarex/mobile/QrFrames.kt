package io.torvarex.mobile

import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

// Reads a QR code out of a camera frame.
object QrFrames {
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )

    /** The QR text in the frame's luminance (Y) plane, or null when none is found. */
    fun decode(image: ImageProxy): String? {
        val plane = image.planes[0]
        // Rows are rowStride bytes apart; the last row may stop short of a full stride.
        val buf = plane.buffer.duplicate()
        val data = ByteArray(plane.rowStride * image.height)
        buf.get(data, 0, minOf(buf.remaining(), data.size))
        val source = PlanarYUVLuminanceSource(
            data, plane.rowStride, image.height, 0, 0, image.width, image.height, false,
        )
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (_: ReaderException) {
            // NotFoundException, ChecksumException and FormatException: no readable code here.
            null
        }
    }
}
