package net.torveto.lauma.api

import kotlinx.serialization.Serializable

/** 服务端错误详情：code 与 message。 */
@Serializable
data class ErrorDetailDto(
    /** 错误码。 */
    val code: String? = null,
    /** 错误描述。 */
    val message: String? = null,
)
