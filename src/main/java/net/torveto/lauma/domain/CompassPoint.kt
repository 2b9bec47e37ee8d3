/*
 * Eight compass directions, declared clockwise from north, so ordinals follow that order.
 */
package net.torveto.lauma.domain

enum class CompassPoint {
    N,
    NE,
    E,
    SE,
    S,
    SW,
    W,
    NW,
}
