// Stand-in for CameraX's camera-lifecycle (androidx.camera.lifecycle), compiled in place of its AAR: no camera
// opens under Robolectric, so binding films CameraStandIn's QR label for the ImageAnalysis use cases bound.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import stubs.camera.CameraStandIn

class ProcessCameraProvider private constructor() {
    /** What stops filming each bound analysis. */
    private val filming = mutableMapOf<UseCase, () -> Unit>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.filterIsInstance<ImageAnalysis>().forEach { filming.getOrPut(it) { CameraStandIn.film(it) } }
        return CameraStandIn.camera
    }

    fun unbind(vararg useCases: UseCase) = useCases.forEach { filming.remove(it)?.invoke() }

    companion object {
        internal val instance by lazy { ProcessCameraProvider() }
    }
}

suspend fun ProcessCameraProvider.Companion.awaitInstance(context: Context): ProcessCameraProvider = instance
