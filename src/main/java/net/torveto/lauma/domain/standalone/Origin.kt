package net.torveto.lauma.domain.standalone

/**
 * Where a declaration comes from.
 */
enum class Origin { MADE_HERE, FROM_CLOUD }
