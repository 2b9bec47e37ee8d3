package net.torveto.lauma.domain.radio

/**
 * The current upload state of [SightingUploader].
 */
data class UploadState(
    val enabled: Boolean = true,
    val uploaded: Int = 0,
    val pending: Int = 0,
    val lastAt: Long? = null,
    val error: String? = null,
)
