package net.torveto.lauma.ble

/** A Bluetooth device seen on the radio. */
data class RadioDevice(
    val address: String,
    val name: String?,
    val rssi: Int?,
    val bonded: Boolean = false,
) {
    /** The name when it is not blank, otherwise the address. */
    val label: String get() = name?.takeIf { it.isNotBlank() } ?: address
}
