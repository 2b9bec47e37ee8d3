package net.torveto.lauma.domain

/** What a scanned label resolves to. */
sealed interface ScannedLabel {
    /** A code to adopt. */
    data class Adopt(val code: String) : ScannedLabel

    /** An infrastructure node, by its hex id. */
    data class Infra(val nodeHex: String) : ScannedLabel
}
