@file:JvmName("TrackerConfigKt")

package net.torveto.lauma.domain

/** Bounds of the reporting interval, in seconds. */
const val MIN_INTERVAL_S = 30
/**
 * Every entry of INTERVAL_PRESETS lies within these bounds.
 */
const val MAX_INTERVAL_S = 7200

/** The preset reporting intervals, in seconds. */
val INTERVAL_PRESETS = listOf(30, 60, 120, 300, 600, 1800)
