/*
 * Holds a mesh node's long and short names, either of which may be null.
 */
package net.torveto.lauma.domain.mesh

data class MeshUser(val longName: String?, val shortName: String?)
