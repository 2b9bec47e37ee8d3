package net.torveto.lauma.domain

/** Where a chat line came from. */
enum class MessageOrigin {
    APP,
    MESH,
    RADIO;

    /**
     * Matching is exact and case-sensitive, so "App" or "RADIO" also parse as MESH.
     */
    companion object {
        /** An unrecognised or missing value is [MESH]. */
        fun parse(value: String?): MessageOrigin = when (value) {
            "app" -> APP
            "radio" -> RADIO
            else -> MESH
        }
    }
}
