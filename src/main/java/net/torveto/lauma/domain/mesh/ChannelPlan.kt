/*
 * The planChannels result: slot writes, plus the wanted names sorted by why they need no write.
 */
package net.torveto.lauma.domain.mesh

class ChannelPlan(
    val writes: List<ChannelWrite>,
    val alreadyOn: List<String>,
    val noRoom: List<String>,
    val unreadable: List<String>,
    val tooLong: List<String> = emptyList(),
) {
    /**
     * Only writes count, so a plan whose names were all skipped is empty.
     */
    val isEmpty: Boolean get() = writes.isEmpty()
}
