package net.torveto.lauma.domain.mesh

/**
 * Channel and LoRa modem settings a tracker's radio is expected to have.
 */
data class LoraProfile(
    val region: Int,
    val usePreset: Boolean,
    val bandwidth: Int,
    val spreadFactor: Int,
    val codingRate: Int,
    val channelNum: Int,
) {
    companion object {
        /**
         * Lauma's profile: EU_868 on channel 1, with usePreset = false so the
         * explicit bandwidth/spreadFactor/codingRate apply instead of a named
         * preset.
         */
        val LAUMA = LoraProfile(
            region = REGION_EU_868,
            usePreset = false,
            bandwidth = 62,
            spreadFactor = 8,
            codingRate = 5,
            channelNum = 1,
        )
    }
}
