package net.torveto.lauma.domain

/**
 * Build version constants.
 *
 * [IS_RELEASE] is the compile-time release/debug build-type flag.
 */
object BuildVersion {
    /**
     * Const vals are inlined at compile time, so callers see these values.
     */
    const val CODE = 119
    const val NAME = "0.2.3"
    const val IS_RELEASE = true

    /** Build-time default server URL. */
    const val DEFAULT_URL = "https://updates.example"
}
