package net.torveto.lauma.diag

import android.app.ActivityManager
import android.os.Build
import android.os.SystemClock
import net.torveto.lauma.domain.diag.CrashIds
import net.torveto.lauma.domain.diag.CrashReport
import net.torveto.lauma.domain.diag.CrashStore
import net.torveto.lauma.domain.diag.LogRing

/**
 * The crash catcher: a JVM-crash hook that builds one [CrashReport] and hands
 * it to [CrashStore], then passes the crash on to the previously installed
 * handler.
 */
object CrashCatcher {

  private var startedAt = SystemClock.elapsedRealtime()

  fun install(store: CrashStore) {
    // Reset on install, so uptimeSeconds counts from install rather than from class load.
    startedAt = SystemClock.elapsedRealtime()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      // Save first, then delegate to the previous handler.
      try {
        store.save(report(thread, error))
      } catch (_: Throwable) {
        // Saving failed; nothing more can be done here.
      }
      // Runs even when saving threw, so the earlier handler still sees every crash.
      previous?.uncaughtException(thread, error)
    }
  }

  private fun report(thread: Thread, error: Throwable): CrashReport {
    // The type comes from the deepest cause, but the message comes from the outer error.
    val root = rootOf(error)
    return CrashReport(
      id = CrashIds.mint(System.currentTimeMillis() / 1000, System.nanoTime()),
      ts = System.currentTimeMillis() / 1000,
      platform = "android",
      os = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
      device = "${Build.MANUFACTURER} ${Build.MODEL}",
      kind = CrashReport.Kind.JVM,
      name = root::class.java.name,
      // The failing thread is appended to the message.
      message = CrashReport.redact("${error.message} [thread ${thread.name}]"),
      stack = frames(error),
      log = CrashReport.redact(LogRing.tail(), CrashReport.MAX_LOG),
      foreground = foreground(),
      uptimeSeconds = (SystemClock.elapsedRealtime() - startedAt) / 1000,
      memoryMb = memoryMb(),
    )
  }

  private fun rootOf(error: Throwable): Throwable {
    var at = error
    var guard = 0
    // Stops after 8 hops, so a cause cycle longer than a self-reference cannot loop forever.
    while (at.cause != null && at.cause !== at && guard++ < 8) at = at.cause!!
    return at
  }

  private fun frames(error: Throwable): List<String> = buildList {
    var at: Throwable? = error
    var causes = 0
    // Limits are at most 8 throwables and 64 lines in total. For example, with three 30-frame
    // throwables: 31 + 31 lines, then the third header and one frame make 64.
    while (at != null && causes++ < 8 && size < CrashReport.MAX_FRAMES) {
      add(CrashReport.redact((if (causes == 1) "" else "Caused by: ") + at))
      for (frame in at.stackTrace) {
        if (size >= CrashReport.MAX_FRAMES) break
        add("\tat $frame")
      }
      at = at.cause?.takeIf { it !== at }
    }
  }

  private fun memoryMb(): Int? = try {
    val runtime = Runtime.getRuntime()
    ((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)).toInt()
  } catch (_: Throwable) { null }

  private fun foreground(): Boolean? = try {
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    // Lower importance values mean more important, so this counts only foreground or higher.
    info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  } catch (_: Throwable) { null }
}
