package net.torveto.lauma.api

/**
 * API error for an HTTP 401 (not authenticated) response.
 */
class Unauthorized(message: String = "not authenticated") : ApiException(401, null, message)
