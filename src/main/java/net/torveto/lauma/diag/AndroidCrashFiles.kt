package net.torveto.lauma.diag

import android.content.Context
import java.io.File
import net.torveto.lauma.domain.diag.CrashFiles
import net.torveto.lauma.domain.diag.CrashStore

/**
 * The android sink for crash reports: plain files under `filesDir/crashes/`,
 * named `crash-*.json`. Every call is best-effort and swallows failures.
 */
class AndroidCrashFiles(context: Context) : CrashFiles {

  /**
   * The directory is created once, here. If that fails, later calls fail too and their errors are
   * swallowed.
   */
  private val dir: File = File(context.filesDir, "crashes").apply { mkdirs() }

  /**
   * list() returns null when the directory is missing or unreadable. The name filter skips
   * anything not named crash-*.json.
   */
  override fun list(): List<String> =
    dir.list()?.filter { it.startsWith(CrashStore.PREFIX) && it.endsWith(CrashStore.SUFFIX) } ?: emptyList()

  override fun read(name: String): String? =
    runCatching { File(dir, name).readText() }.getOrNull()

  override fun write(name: String, text: String): Boolean =
    runCatching { File(dir, name).writeText(text); true }.getOrDefault(false)

  override fun delete(name: String) {
    runCatching { File(dir, name).delete() }
  }
}
