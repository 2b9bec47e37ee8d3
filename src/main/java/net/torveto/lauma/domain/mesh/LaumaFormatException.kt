/*
 * Signals malformed Lauma payloads; IllegalArgumentException handlers catch it too.
 */
package net.torveto.lauma.domain.mesh

class LaumaFormatException(message: String) : IllegalArgumentException(message)
