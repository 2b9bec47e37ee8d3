package net.torveto.lauma.domain.standalone

import kotlinx.serialization.Serializable

/** A shared channel, identified by its name. */
@Serializable
data class StandaloneChannel(val name: String)
