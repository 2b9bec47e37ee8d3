package net.torveto.lauma.domain.radio

/**
 * [SightingUploader] の現在の送信状態。
 */
data class UploadState(
    val enabled: Boolean = true,
    val uploaded: Int = 0,
    val pending: Int = 0,
    val lastAt: Long? = null,
    val error: String? = null,
)
