package net.torveto.lauma.domain

/**
 * Diagnostic logging for the app tiers.
 *
 * Pure Kotlin, no Android dep. The default sink prints to stdout; assign [sink] to redirect.
 */
object Log {
    enum class Level { D, I, W, E }

    /**
     * Every level helper reads this at call time, so reassigning it redirects later calls.
     */
    var sink: (Level, tag: String, message: String, error: Throwable?) -> Unit = ::defaultSink

    private fun defaultSink(level: Level, tag: String, message: String, error: Throwable?) {
        // A line looks like "W/Net: retry -- java.io.IOException: x"; there is no suffix when
        // error is null.
        val suffix = if (error != null) " -- $error" else ""
        println("$level/$tag: $message$suffix")
    }

    fun d(tag: String, message: String, error: Throwable? = null) = sink(Level.D, tag, message, error)
    fun i(tag: String, message: String, error: Throwable? = null) = sink(Level.I, tag, message, error)
    fun w(tag: String, message: String, error: Throwable? = null) = sink(Level.W, tag, message, error)
    fun e(tag: String, message: String, error: Throwable? = null) = sink(Level.E, tag, message, error)
}
