package net.torveto.lauma.domain

/** Which route a send goes out over. */
enum class SendRoute {
    CLOUD,

    RADIO,

    /** Nothing can carry it. */
    NONE,
}

/**
 * The cloud carries a send unless offline mode is on or the cloud is down; then a ready radio
 * does, and with neither nothing can.
 */
fun sendRoute(offline: Boolean, cloudUp: Boolean, radioReady: Boolean): SendRoute = when {
    !offline && cloudUp -> SendRoute.CLOUD
    radioReady -> SendRoute.RADIO
    else -> SendRoute.NONE
}
