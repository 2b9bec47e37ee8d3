package net.torveto.lauma.map

import net.torveto.lauma.domain.LatLon

/**
 * A one-shot request to centre the map on [target]. Requests compare by identity, so each new one
 * re-centres even on the same spot, while recomposing with the same request does not.
 */
class CentreRequest(val target: LatLon)
