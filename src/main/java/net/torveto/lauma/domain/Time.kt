package net.torveto.lauma.domain

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/** Current time in epoch seconds. */
@OptIn(ExperimentalTime::class)
fun nowSeconds(): Long = Clock.System.now().epochSeconds
