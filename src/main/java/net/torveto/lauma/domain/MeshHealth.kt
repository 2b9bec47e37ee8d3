package net.torveto.lauma.domain

/**
 * Aggregate health of the mesh, derived from [MeshStatus.health].
 *
 * - [EMPTY]   — no nodes counted
 * - [OK]      — all counted nodes online
 * - [PARTIAL] — at least one node online but not all
 * - [DOWN]    — all counted nodes offline
 */
enum class MeshHealth { EMPTY, OK, PARTIAL, DOWN }
