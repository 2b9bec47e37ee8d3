/*
 * Checks crash handling on the device: CrashStore with AndroidCrashFiles keeping the newest
 * reports, CrashCatcher saving an uncaught throwable and then handing it to the handler that was
 * installed before, and CrashReport.redact scrubbing secrets and capping length. The handler test
 * replaces the process-wide default handler and restores it in finally so later tests are
 * unaffected.
 */
package net.torveto.lauma.diag

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import net.torveto.lauma.domain.diag.CrashIds
import net.torveto.lauma.domain.diag.CrashReport
import net.torveto.lauma.domain.diag.CrashStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The id is minted from the timestamp, so distinct times give distinct ids.
     */
    private fun report(ts: Long) = CrashReport(
        id = CrashIds.mint(ts, 0xABCDEF0123L), ts = ts, platform = "android", os = "Android", device = "x",
        kind = CrashReport.Kind.JVM, name = "E", message = "m", stack = emptyList(),
    )

    @Test
    fun crashStoreKeepsTheNewestAndDropsUnreadableFiles() {
        val store = CrashStore(AndroidCrashFiles(context))
        (1L..CrashStore.KEEP + 1L).forEach { assertTrue(store.save(report(1_000 + it))) }
        // An unparseable file placed among the saved reports.
        File(context.filesDir, "crashes/crash-broken.json").writeText("{")
        val pending = store.pending()
        // The oldest report, 1001, was dropped. The rest come back oldest first, KEEP of them.
        assertEquals((1_002L..1_000L + CrashStore.KEEP + 1).toList(), pending.map { it.ts })
        // pending() deletes files it cannot read.
        assertFalse(File(context.filesDir, "crashes/crash-broken.json").exists())
        store.delete(pending.first().id)
        // Deleting one report by its id leaves KEEP − 1.
        assertEquals(CrashStore.KEEP - 1, store.pending().size)
    }

    @Test
    fun uncaughtCrashIsSavedRedactedAndPassedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        // The handler set before install. It records whatever CrashCatcher passes on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            val store = CrashStore(AndroidCrashFiles(context))
            // Installed after the recording handler, so that handler is the one CrashCatcher hands
            // throwables to.
            CrashCatcher.install(store)
            val error = IllegalStateException("login failed token=s3cr3t", IOException("socket closed"))
            error.stackTrace = arrayOf(StackTraceElement("A", "b", "A.kt", 1))
            // Calls the installed handler directly, so no thread has to die.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)

            assertEquals(error, passedOn)
            val saved = store.pending().single()
            // The type is the root cause's; the message is the outer one, scrubbed.
            assertEquals("java.io.IOException", saved.name)
            // The token value is scrubbed and the thread name is appended.
            assertEquals("login failed token=<redacted> [thread ${Thread.currentThread().name}]", saved.message)
            assertEquals("jvm", saved.kind)
            // The stack starts with the outer exception and includes its cause.
            assertTrue(saved.stack.first().startsWith("java.lang.IllegalStateException"))
            assertTrue(saved.stack.any { it.startsWith("Caused by: java.io.IOException") })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun redactionScrubsSecretsAndCapsLength() {
        // A "key: value" secret comes back as key=<redacted>.
        assertEquals("password=<redacted> ok", CrashReport.redact("password: hunter2 ok"))
        assertEquals("auth Bearer <redacted>", CrashReport.redact("auth Bearer abcdefgh.ijkl"))
        // A run of 40 letters is redacted.
        assertEquals("k <redacted> end", CrashReport.redact("k " + "A".repeat(40) + " end"))
        // Sixteen colon-joined hex pairs are redacted.
        assertEquals("mac <redacted>", CrashReport.redact("mac " + (1..16).joinToString(":") { "a1" }))
        // null gives an empty string.
        assertEquals("", CrashReport.redact(null as String?))
        val long = CrashReport.redact("x ".repeat(1_500))
        // Worked number: 3000 characters are cut to MAX_FIELD, plus one ellipsis character.
        assertEquals(CrashReport.MAX_FIELD + 1, long.length)
        assertTrue(long.endsWith("…"))
        // The list form keeps only the last 2 entries and redacts each one.
        assertEquals(listOf("b", "pin=<redacted>"), CrashReport.redact(listOf("a", "b", "pin=1234"), 2))
    }
}
