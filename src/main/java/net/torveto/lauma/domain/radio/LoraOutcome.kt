package net.torveto.lauma.domain.radio

import net.torveto.lauma.domain.mesh.LoraSetting

/** How the LoRa write went. */
sealed interface LoraOutcome {
    /** Radio came back with the profile's settings in place. */
    object Applied : LoraOutcome

    /**
     * The radio did not come back in time, or came back without a LoRa config to compare.
     */
    object LostRadio : LoraOutcome

    /**
     * It came back but the write did not take: these settings still differ from the profile.
     */
    class StillWrong(val wrong: List<LoraSetting>) : LoraOutcome
}
