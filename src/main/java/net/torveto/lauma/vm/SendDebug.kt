/*
 * Sets a tracker's debug flag through the cloud client; the view model's ask stores the returned
 * config on the device.
 */
package net.torveto.lauma.vm

import net.torveto.lauma.api.LaumaClient
import net.torveto.lauma.domain.TrackerConfig

suspend fun LaumaClient.sendDebug(nodeId: Long, on: Boolean): TrackerConfig = setDebug(nodeId, on)
