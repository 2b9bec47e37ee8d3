package net.torveto.lauma.domain.diag

import kotlin.text.padStart
import kotlin.text.takeLast

/** Crash report ids. */
object CrashIds {
    /**
     * An id of the form `<epoch-seconds zero-padded to 12 digits>-<last 8 hex
     * digits of the salt>`.
     *
     * The zero-pad keeps the time part at a fixed width, so ids made at
     * different times compare in time order as plain strings.
     */
    fun mint(
        seconds: Long,
        salt: Long,
    ): String = "${seconds.toString().padStart(12, '0')}-${salt.toString(16).takeLast(8)}"
}
