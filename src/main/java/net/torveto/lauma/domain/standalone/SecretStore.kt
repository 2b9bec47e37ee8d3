package net.torveto.lauma.domain.standalone

/**
 * Storage for node activation keys and channel PSKs.
 */
interface SecretStore {
    fun activationKey(nodeId: Long): ByteArray?
    fun putActivationKey(nodeId: Long, key: ByteArray)
    fun forgetActivationKey(nodeId: Long)

    /**
     * PSKs are keyed by channel name, matching how StandaloneChannel is identified.
     */
    fun psk(channel: String): ByteArray?
    fun putPsk(channel: String, psk: ByteArray)
    fun forgetPsk(channel: String)

    /** Forgets every stored secret. */
    fun forgetAll()
}
