package net.torveto.lauma.domain

/** How the devices are connected. Pure truth-table. */
enum class LinkMode { CLOUD_ONLY, HYBRID, RADIO_ONLY, NONE }

/** Derive the link mode from cloud liveness and radio readiness. */
fun linkMode(cloudOk: Boolean, radioReady: Boolean): LinkMode = when {
    // Cloud and radio together make HYBRID; either one alone gives its own mode.
    cloudOk && radioReady -> LinkMode.HYBRID
    cloudOk -> LinkMode.CLOUD_ONLY
    radioReady -> LinkMode.RADIO_ONLY
    else -> LinkMode.NONE
}
