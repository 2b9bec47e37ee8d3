/*
 * Names each LoRa setting that mismatches() can report as differing.
 */
package net.torveto.lauma.domain.mesh

enum class LoraSetting {
    REGION, PRESET, BANDWIDTH, SPREAD_FACTOR, CODING_RATE, CHANNEL_NUM
}
