package net.torveto.lauma.domain

/**
 * The mesh bar's derived snapshot. Pure value.
 *
 * Mesh health is computed from infrastructure nodes when any are known; otherwise it
 * falls back to counting all nodes.
 *
 * Counter semantics:
 * - [infraOnline]/[infraTotal] — infrastructure nodes
 * - [nodesOnline]/[nodesTotal] — all nodes
 * - [cloudPositions]           — cloud positions inside [positionWindowMin]
 * - [trackersOnline]           — cloud trackers currently online
 */
data class MeshStatus(
    val nodesOnline: Int,
    val nodesTotal: Int,
    val infraOnline: Int,
    val infraTotal: Int,
    /** Minutes window of the infra heartbeat. */
    val infraWindowMin: Int,
    val cloudPositions: Int,
    /** Minutes window of the cloud-position metric. */
    val positionWindowMin: Int,
    val trackersOnline: Int,
    val cloudLink: Boolean,
    /** Seconds since the newest packet; null = none seen. */
    val lastPacketAgeS: Long?,
) {
    /** True when any infrastructure nodes are known. */
    val watchesInfra: Boolean get() = infraTotal > 0

    /** Up count for mesh health: infra-up if watching infra, else all nodes-up. */
    val up: Int get() = if (watchesInfra) infraOnline else nodesOnline

    /** Total count for mesh health: infra-total if watching infra, else all nodes-total. */
    val total: Int get() = if (watchesInfra) infraTotal else nodesTotal

    /**
     * Order matters: testing total first makes zero of zero EMPTY rather than OK. Example:
     * infraTotal 3 with infraOnline 1 gives PARTIAL even if all 10 nodes are up. An infraTotal of
     * 0 falls back to the all-node counts.
     */
    val health: MeshHealth get() = when {
        total == 0 -> MeshHealth.EMPTY
        up == total -> MeshHealth.OK
        up > 0 -> MeshHealth.PARTIAL
        else -> MeshHealth.DOWN
    }
}
