package net.torveto.lauma.vm

/**
 * Length of the position window, in minutes.
 */
const val POSITION_WINDOW_MIN = 120
