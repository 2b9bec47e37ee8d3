package net.torveto.lauma.domain.radio

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.mesh.Admin
import net.torveto.lauma.domain.mesh.LinkState
import net.torveto.lauma.domain.mesh.LoraProfile
import net.torveto.lauma.domain.mesh.mismatches

private const val TAG = "LaumaBle"

/** How long we let the radio reboot before we call it dead. */
private const val RECONNECT_MS = 60_000L

/** How long we wait for the link to drop after the write before assuming no restart. */
private const val DROP_MS = 20_000L

/** A floor under the reboot. We reconnect before it has even switched off, otherwise. */
private const val BOOT_MS = 8_000L

/**
 * Write LAUMA's LoRa settings into this radio's flash.
 *
 * Writing the config reboots the radio, so we reconnect once, then stop.
 */
suspend fun RadioSession.applyLoraProfile(profile: LoraProfile = LoraProfile.LAUMA): LoraOutcome {
    val ready = state.value as? LinkState.Ready ?: error("no radio connected")
    val base = ready.radio.lora ?: error("this radio never sent its LoRa config")
    // Read before stop() so connect() targets the same radio.
    val to = address ?: error("no radio connected")
    val nodeNum = ready.radio.nodeNum

    admin(nodeNum, Admin.setLora(base.raw, profile))

    // If the link never leaves Ready within 20 s, the radio is assumed not to have restarted, so
    // the boot delay is skipped but the reconnect still happens.
    val dropped = withTimeoutOrNull(DROP_MS) {
        state.first { it !is LinkState.Ready }
    } != null
    if (dropped) {
        Log.i(TAG, "radio restarting after LoRa config write")
        delay(BOOT_MS)
    }

    // Drop the old link and reconnect once.
    stop()
    connect(to)

    // Failed ends the wait early. Anything but Ready, including a timeout, counts as LostRadio.
    val back = withTimeoutOrNull(RECONNECT_MS) {
        state.first { it is LinkState.Ready || it is LinkState.Failed }
    } as? LinkState.Ready ?: return LoraOutcome.LostRadio

    // A null comparison is reported as LostRadio.
    val wrong = back.radio.lora.mismatches(profile)
        ?: return LoraOutcome.LostRadio

    return if (wrong.isEmpty()) LoraOutcome.Applied else LoraOutcome.StillWrong(wrong)
}
