package net.torveto.lauma.domain.radio

import kotlinx.serialization.Serializable

/**
 * A clock offset of [seconds] measured for [radio], recorded at [at].
 */
@Serializable
data class ClockOffset(val radio: String, val seconds: Long, val at: Long)
