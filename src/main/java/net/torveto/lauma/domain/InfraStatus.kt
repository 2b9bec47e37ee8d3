/*
 * Turns a raw status string into one of four infrastructure states.
 */
package net.torveto.lauma.domain

enum class InfraStatus {
    ONLINE,
    LATE,
    OFFLINE,
    UNKNOWN,
    ;

    /** Parse a `status` string ("online"/"late"/"offline"), else UNKNOWN. */
    companion object {
        /**
         * Matching is case-sensitive, so "Online" yields UNKNOWN just as null does.
         */
        fun parse(raw: String?): InfraStatus = when (raw) {
            "online" -> ONLINE
            "late" -> LATE
            "offline" -> OFFLINE
            else -> UNKNOWN
        }
    }
}
