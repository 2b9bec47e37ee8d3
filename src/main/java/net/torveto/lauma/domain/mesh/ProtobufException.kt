/*
 * Exception carrying a message, catchable as any IllegalArgumentException.
 */
package net.torveto.lauma.domain.mesh

class ProtobufException(message: String) : IllegalArgumentException(message)
