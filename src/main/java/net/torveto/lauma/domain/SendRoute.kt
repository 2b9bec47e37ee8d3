package net.torveto.lauma.domain

/** Which route a send goes out over. */
enum class SendRoute {
    CLOUD,

    RADIO,

    /** Nothing can carry it. */
    NONE,
}
