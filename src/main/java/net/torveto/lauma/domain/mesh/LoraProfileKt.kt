@file:JvmName("LoraProfileKt")

package net.torveto.lauma.domain.mesh

/**
 * Region code for Europe 868 MHz.
 */
const val REGION_EU_868 = 3

/**
 * The LoRa settings that don't match the expected profile
 * ([LoraProfile.LAUMA] by default), or null if [this] is null (nothing to
 * check against, not the same thing as "checked and nothing wrong").
 */
fun MeshEvent.LoRa?.mismatches(profile: LoraProfile = LoraProfile.LAUMA): List<LoraSetting>? {
    val lora = this ?: return null
    val wrong = mutableListOf<LoraSetting>()
    if (lora.region != profile.region) wrong.add(LoraSetting.REGION)
    if (lora.usePreset != profile.usePreset) wrong.add(LoraSetting.PRESET)
    if (!lora.usePreset) {
        if (lora.bandwidth != profile.bandwidth) wrong.add(LoraSetting.BANDWIDTH)
        if (lora.spreadFactor != profile.spreadFactor) wrong.add(LoraSetting.SPREAD_FACTOR)
        if (lora.codingRate != profile.codingRate) wrong.add(LoraSetting.CODING_RATE)
    }
    if (lora.channelNum != profile.channelNum) wrong.add(LoraSetting.CHANNEL_NUM)
    return wrong
}
