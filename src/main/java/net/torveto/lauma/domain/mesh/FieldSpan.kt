package net.torveto.lauma.domain.mesh

/** Where one field sits in an encoded record: its number, wire type and start and end offsets. */
data class FieldSpan(val field: Int, val wire: Int, val start: Int, val end: Int)
