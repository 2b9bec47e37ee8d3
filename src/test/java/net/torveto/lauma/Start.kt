// The start: runs the app as its users start it, on this machine. The cloud service's stand-in is started
// on loopback (-Dstart.port, else a free port) and the session points at it; TestLaumaApplication puts the
// keystore, radios and a GPS fix in place; MainActivity is launched under Robolectric. It prints the
// screen's texts and, where native graphics load here, writes a picture (-Dstart.picture, else
// target/start.png). Not a test: surefire leaves it out unless named, `mvn -B -q test -Dtest=Start`.
package net.torveto.lauma

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import stubs.cloud.CloudServer
import stubs.radio.PairingRadios

@RunWith(Start.Runner::class)
@Config(shadows = [PairingRadios::class], qualifiers = "w360dp-h780dp-xhdpi")
class Start {
    private lateinit var cloud: CloudServer
    private val host = object : ExternalResource() {
        override fun before() {
            cloud = CloudServer(System.getProperty("start.port")?.toInt() ?: 0)
            println("cloud stand-in at ${cloud.url}")
            ApplicationProvider.getApplicationContext<LaumaApplication>().session.baseUrl = cloud.url
        }
        override fun after() = cloud.close()
    }
    private val screen = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(screen)

    @Test
    fun start() {
        // The spinner shows until the cold start has resolved who we are.
        screen.waitUntil(START_MS) { texts(root()).isNotEmpty() }
        screen.waitForIdle()
        println("--- the screen's texts ---")
        texts(root()).forEach(::println)
        println("---")
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("no picture: Robolectric has no native graphics for ${System.getProperty("os.name")} ${System.getProperty("os.arch")}")
            return
        }
        val file = File(System.getProperty("start.picture") ?: "target/start.png").absoluteFile
        runCatching {
            val view = screen.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("picture: $file") }
            .onFailure { println("no picture: native graphics failed here ($it)") }
    }

    private fun root() = screen.onRoot(useUnmergedTree = true).fetchSemanticsNode()

    /** Each node's texts in tree order: shown text, a field's value and an icon's description. */
    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        val own = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        return own + node.children.flatMap(::texts)
    }

    /** Robolectric's runner, in native graphics where its native runtime has a library for this machine. */
    class Runner(type: Class<*>) : RobolectricTestRunner(type.also { pickGraphics() })

    companion object {
        const val START_MS = 60_000L

        private fun pickGraphics() {
            val os = System.getProperty("os.name").lowercase()
            val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
            val lib = when {
                os.startsWith("linux") -> "native/linux/$arch/librobolectric-nativeruntime.so"
                os.startsWith("mac") -> "native/mac/$arch/librobolectric-nativeruntime.dylib"
                else -> "native/windows/$arch/robolectric-nativeruntime.dll"
            }
            if (Start::class.java.classLoader.getResource(lib) != null) System.setProperty("robolectric.graphicsMode", "NATIVE")
        }
    }
}
