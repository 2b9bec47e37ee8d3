package net.torveto.lauma.domain.mesh

/**
 * Builders for the AdminMessages a claim-and-write is made of, and the one parser the writer
 * needs on the far side of them.
 */
object Admin {
    /**
     * Pairs with commitEdit, field 65.
     */
    fun beginEdit(): ByteArray = wBool(64, true)

    fun commitEdit(): ByteArray = wBool(65, true)

    // The request carries the slot index plus one.
    fun getChannel(index: Int): ByteArray = wVarint(1, index + 1)

    /**
     * Merge one slot's role, name and PSK into [existing] — that slot's own current ChannelSettings
     * bytes (empty when the slot is free), so everything Lauma does not manage survives.
     */
    fun setChannel(index: Int, role: Int, name: String, psk: ByteArray, existing: ByteArray = ByteArray(0)): ByteArray {
        val settings = existing.replaceFields(mapOf(
            2 to wBytes(2, psk),
            3 to wString(3, name),
            4 to null,
        ))
        // Unlike getChannel, the slot index goes in as is; the role is carried beside the
        // settings.
        val channel = wVarint(1, index) + wBytes(2, settings) + wVarint(3, role)
        return wBytes(33, channel)
    }

    /**
     * Merge the modem flags into [existing] — the LoRa config already on the radio, so the fields
     * Lauma does not manage survive.
     */
    fun setLora(existing: ByteArray, profile: LoraProfile): ByteArray {
        // Every managed field is always written, including bandwidth and spread factor when
        // usePreset is true.
        val lora = existing.replaceFields(mapOf(
            1 to wBool(1, profile.usePreset),
            3 to wVarint(3, profile.bandwidth),
            4 to wVarint(4, profile.spreadFactor),
            5 to wVarint(5, profile.codingRate),
            7 to wVarint(7, profile.region),
            11 to wVarint(11, profile.channelNum),
        ))
        // LoRa settings nest as field 6 of the field-34 wrapper; setNetwork uses field 4 of that
        // wrapper.
        return wBytes(34, wBytes(6, lora))
    }

    /**
     * Merge the Wi-Fi uplink into [existing] — the network config a claim-reading returned,
     * so only the enabled flag, SSID and PSK move. A blank SSID turns the enabled flag off.
     */
    fun setNetwork(existing: ByteArray, ssid: String, psk: String): ByteArray {
        // A blank SSID is still written to field 3; only the enabled flag turns off.
        val network = existing.replaceFields(mapOf(
            1 to wBool(1, ssid.isNotBlank()),
            3 to wString(3, ssid),
            4 to wString(4, psk),
        ))
        return wBytes(34, wBytes(4, network))
    }

    /**
     * Pull the channel answer out of one AdminMessage payload and decode it. Null when it is
     * something else.
     */
    fun channelResponse(payload: ByteArray): MeshEvent.ChannelSlot? =
        (parse(payload).message(2)?.let { decodeChannel(it) }) as? MeshEvent.ChannelSlot
}
