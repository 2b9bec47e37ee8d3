// Stand-in for the phone's back camera, behind the ProcessCameraProvider stand-in: it films [CameraStandIn.label]
// as a QR code (drawn with ZXing) in grey frames of one Y plane, handed to an ImageAnalysis use case's analyzer
// on its executor, one at a time as CameraX does; the camera it gives has no flash.
package stubs.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.CameraConfigs
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object CameraStandIn {
    /** The text of the label in front of the camera; blank: nothing to film. Set by tests and the start. */
    @Volatile var label: String = ""

    val camera: Camera = object : Camera {
        private val info = refusing<CameraInfo>("hasFlashUnit" to false)
        private val control = refusing<CameraControl>()
        override fun getCameraInfo() = info
        override fun getCameraControl() = control
        override fun getExtendedConfig(): CameraConfig = CameraConfigs.defaultConfig()
    }

    private const val WIDTH = 640
    private const val HEIGHT = 480
    private const val SIDE = 360
    private const val FRAME_MS = 50L
    private const val BLACK: Byte = 0
    private const val WHITE: Byte = -1

    /** Films for [analysis] until the returned stop is called: a frame, once the last is closed, to the analyzer set. */
    fun film(analysis: ImageAnalysis): () -> Unit {
        val on = AtomicBoolean(true)
        thread(isDaemon = true, name = "camera-stand-in") {
            while (on.get()) {
                // ImageAnalysis keeps the analyzer and its executor privately; they change with setAnalyzer.
                val analyzer = subscribed<ImageAnalysis.Analyzer>(analysis, "mSubscribedAnalyzer")
                val executor = subscribed<Executor>(analysis, "mSubscribedAnalyzerExecutor")
                val text = label
                if (analyzer != null && executor != null && text.isNotBlank()) {
                    val frame = Frame(text)
                    try {
                        executor.execute { analyzer.analyze(frame) }
                    } catch (e: RejectedExecutionException) {
                        break
                    }
                    frame.closed.await(1, TimeUnit.SECONDS)
                }
                Thread.sleep(FRAME_MS)
            }
        }
        return { on.set(false) }
    }

    private inline fun <reified T> subscribed(analysis: ImageAnalysis, field: String): T? =
        ImageAnalysis::class.java.getDeclaredField(field).apply { isAccessible = true }.get(analysis) as T?

    /** [T] answering [answers] by method name and refusing all else. */
    private inline fun <reified T> refusing(vararg answers: Pair<String, Any>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
            when (method.name) {
                "equals" -> self === args?.get(0)
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "stand-in ${T::class.java.simpleName}"
                else -> answers.toMap()[method.name] ?: throw UnsupportedOperationException("${method.name}: not on the stand-in camera")
            }
        } as T

    /** A frame with [text]'s QR code in its middle, black on white. */
    private class Frame(text: String) : ImageProxy {
        val closed = CountDownLatch(1)
        private val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIDE, SIDE)
        private val luma = ByteArray(WIDTH * HEIGHT) { i ->
            val x = i % WIDTH - (WIDTH - SIDE) / 2
            val y = i / WIDTH - (HEIGHT - SIDE) / 2
            if (x in 0 until SIDE && y in 0 until SIDE && code[x, y]) BLACK else WHITE
        }
        private var crop = Rect(0, 0, WIDTH, HEIGHT)
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = WIDTH
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
        }

        override fun close() = closed.countDown()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, WIDTH, HEIGHT) }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = WIDTH
        override fun getHeight() = HEIGHT
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException("no image info from the stand-in camera")
        override fun getImage(): Image? = null
    }
}
