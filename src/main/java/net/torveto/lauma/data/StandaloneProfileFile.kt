package net.torveto.lauma.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.torveto.lauma.domain.standalone.StandaloneProfile
import net.torveto.lauma.domain.standalone.StandaloneProfileStore
import net.torveto.lauma.domain.standalone.decodeProfile
import net.torveto.lauma.domain.standalone.encodeProfile

/**
 * Reads and writes a device's own standalone profile at `filesDir/standalone.json`.
 *
 * Errors are logged at WARN and swallowed: read failure is the same as "no profile
 * saved yet", and write failure only loses this one save -- no throw escapes
 * either path.
 */
class StandaloneProfileFile(context: Context) : StandaloneProfileStore {

  private val file = File(context.filesDir, FILE)

  override suspend fun load(): StandaloneProfile? = withContext(Dispatchers.IO) {
    if (!file.exists()) return@withContext null
    val text = runCatching { file.readText() }.onFailure {
      Log.w(TAG, "could not read the standalone profile", it)
    }.getOrNull()
    val loaded = decodeProfile(text)
    // A null text means the read already failed and was logged, so only a decode failure of text
    // that was actually read gets this second warning.
    if (loaded == null && text != null) {
      Log.w(TAG, "discarding an unreadable standalone profile")
    }
    loaded
  }

  override suspend fun save(profile: StandaloneProfile) = withContext(Dispatchers.IO) {
    // Write to a side file first, then rename over the real one, so a failure mid-write leaves the
    // previous profile intact.
    val tmp = File(file.parentFile, "$FILE.tmp")
    try {
      tmp.writeText(encodeProfile(profile))
      if (!tmp.renameTo(file)) {
        // If the rename fails, copy the finished text over directly and drop the side file.
        file.writeText(tmp.readText())
        tmp.delete()
      }
    } catch (t: Throwable) {
      Log.w(TAG, "could not write the standalone profile", t)
    }
    Unit
  }

  override fun clear() {
    runCatching { file.delete() }
  }

  private companion object {
    const val FILE = "standalone.json"
    const val TAG = "LaumaStandalone"
  }
}
