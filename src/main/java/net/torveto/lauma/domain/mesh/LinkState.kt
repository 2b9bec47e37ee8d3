package net.torveto.lauma.domain.mesh

/**
 * State of the link to the radio.
 */
sealed interface LinkState {
    object Idle : LinkState
    object Connecting : LinkState
    object Handshaking : LinkState
    object Pairing : LinkState
    data class Ready(val radio: Radio) : LinkState
    data class Failed(val message: String) : LinkState
}
