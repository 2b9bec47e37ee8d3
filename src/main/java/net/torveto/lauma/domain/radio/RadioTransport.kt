package net.torveto.lauma.domain.radio

import net.torveto.lauma.domain.mesh.MeshLink

/**
 * The bluetooth connection between this phone and a radio.
 */
interface RadioTransport {
    /**
     * Whether connecting to [address] would first need a new bond.
     */
    suspend fun needsPairing(address: String): Boolean

    /** Get [address] ready to connect; whether that succeeded. */
    suspend fun prepare(address: String): Boolean

    /** Open a connection to the radio at [address]; null when there is no such radio. */
    fun open(address: String): MeshLink?
}
