package net.torveto.lauma.domain.mesh

/**
 * Builders for the AdminMessages a claim-and-write is made of, and the one parser the writer
 * needs on the far side of them.
 */
object Admin {
    /**
     * Pairs with commitEdit, field 65.
     */
    fun beginEdit(): ByteArray = wBool(ADMIN_BEGIN_EDIT, true)

    fun commitEdit(): ByteArray = wBool(ADMIN_COMMIT_EDIT, true)

    // The request carries the slot index plus one.
    fun getChannel(index: Int): ByteArray = wVarint(ADMIN_GET_CHANNEL_REQUEST, index + 1)

    /**
     * Merge one slot's role, name and PSK into [existing] — that slot's own current ChannelSettings
     * bytes (empty when the slot is free), so everything Lauma does not manage survives.
     */
    fun setChannel(index: Int, role: Int, name: String, psk: ByteArray, existing: ByteArray = ByteArray(0)): ByteArray {
        val settings = existing.replaceFields(mapOf(
            SETTINGS_PSK to wBytes(SETTINGS_PSK, psk),
            SETTINGS_NAME to wString(SETTINGS_NAME, name),
            SETTINGS_ID to null,
        ))
        // Unlike getChannel, the slot index goes in as is; the role is carried beside the
        // settings.
        val channel = wVarint(1, index) + wBytes(2, settings) + wVarint(3, role)
        return wBytes(ADMIN_SET_CHANNEL, channel)
    }

    /**
     * Merge the modem flags into [existing] — the LoRa config already on the radio, so the fields
     * Lauma does not manage survive.
     */
    fun setLora(existing: ByteArray, profile: LoraProfile): ByteArray {
        // Every managed field is always written, including bandwidth and spread factor when
        // usePreset is true.
        val lora = existing.replaceFields(mapOf(
            LORA_USE_PRESET to wBool(LORA_USE_PRESET, profile.usePreset),
            LORA_BANDWIDTH to wVarint(LORA_BANDWIDTH, profile.bandwidth),
            LORA_SPREAD_FACTOR to wVarint(LORA_SPREAD_FACTOR, profile.spreadFactor),
            LORA_CODING_RATE to wVarint(LORA_CODING_RATE, profile.codingRate),
            LORA_REGION to wVarint(LORA_REGION, profile.region),
            LORA_CHANNEL_NUM to wVarint(LORA_CHANNEL_NUM, profile.channelNum),
        ))
        // LoRa settings nest as field 6 of the field-34 wrapper; setNetwork uses field 4 of that
        // wrapper.
        return wBytes(ADMIN_SET_CONFIG, wBytes(CONFIG_LORA, lora))
    }

    /**
     * Merge the Wi-Fi uplink into [existing] — the network config a claim-reading returned,
     * so only the enabled flag, SSID and PSK move. A blank SSID turns the enabled flag off.
     */
    fun setNetwork(existing: ByteArray, ssid: String, psk: String): ByteArray {
        // A blank SSID is still written to field 3; only the enabled flag turns off.
        val network = existing.replaceFields(mapOf(
            NETWORK_WIFI_ENABLED to wBool(NETWORK_WIFI_ENABLED, ssid.isNotBlank()),
            NETWORK_WIFI_SSID to wString(NETWORK_WIFI_SSID, ssid),
            NETWORK_WIFI_PSK to wString(NETWORK_WIFI_PSK, psk),
        ))
        return wBytes(ADMIN_SET_CONFIG, wBytes(CONFIG_NETWORK, network))
    }

    /**
     * Pull the channel answer out of one AdminMessage payload and decode it. Null when it is
     * something else.
     */
    fun channelResponse(payload: ByteArray): MeshEvent.ChannelSlot? =
        (parse(payload).message(ADMIN_GET_CHANNEL_RESPONSE)?.let { decodeChannel(it) }) as? MeshEvent.ChannelSlot
}
