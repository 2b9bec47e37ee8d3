/*
 * Open exception that carries a numeric status and an optional code alongside its message.
 */
package net.torveto.lauma.api

open class ApiException(val status: Int, val code: String? = null, override val message: String) : Exception(message)
