package net.torveto.lauma.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * CameraX frame analyzer that decodes QR codes with ZXing. onFound fires with each
 * distinct result; the same code is not re-reported back-to-back.
 */
class QrAnalyzer(private val onFound: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = QRCodeReader()
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)
    /**
     * Only the previous result is kept, so scanning A, B, A reports A twice.
     */
    private var last: String? = null

    override fun analyze(image: ImageProxy) {
        try {
            val text = decode(image)
            if (text != null && text != last) {
                last = text
                onFound(text)
            }
        } finally {
            // CameraX sends no more frames until each one is closed, so this runs even when
            // decoding throws.
            image.close()
        }
    }

    private fun decode(image: ImageProxy): String? {
        // QR is monochrome, so the Y (luminance) plane alone carries it.
        val plane = image.planes.firstOrNull() ?: return null
        val buffer = plane.buffer
        val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // Row stride is given as the data width so row padding falls outside the width × height
        // crop.
        val source = PlanarYUVLuminanceSource(
            data, plane.rowStride, image.height,
            0, 0, image.width, image.height, false,
        )
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: NotFoundException) {
            null
        } catch (e: Exception) {
            null
        } finally {
            // Clears reader state after every attempt, including failed ones.
            reader.reset()
        }
    }
}
