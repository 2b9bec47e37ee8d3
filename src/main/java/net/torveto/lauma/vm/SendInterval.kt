/*
 * Sets a tracker's interval in seconds through the cloud client; the view model's ask stores the
 * returned config on the device.
 */
package net.torveto.lauma.vm

import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.domain.TrackerConfig

suspend fun LaumaClient.sendInterval(nodeId: Long, seconds: Int): TrackerConfig = setInterval(nodeId, seconds)
