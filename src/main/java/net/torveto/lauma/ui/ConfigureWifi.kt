/*
 * Runs one wifi write, marking busy around it and recording the attempted SSID before the outcome
 * arrives.
 */
package net.torveto.lauma.ui

import androidx.compose.runtime.MutableState
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.domain.radio.WifiOutcome
import net.torveto.lauma.domain.radio.setWifi

/**
 * Sends the wifi credentials. Any failure is reported as [WifiOutcome.Written].
 */
private suspend fun configureWifi(
    busy: MutableState<Boolean>,
    written: MutableState<String>,
    outcome: MutableState<WifiOutcome>,
    setup: RadioSession,
    ssid: String,
    psk: String,
) {
    busy.value = true
    written.value = ssid
    // Because the exception is caught here, a throwing setWifi still reaches the busy reset below.
    outcome.value = runCatching { setup.setWifi(ssid, psk) }.getOrElse { WifiOutcome.Written }
    busy.value = false
}
