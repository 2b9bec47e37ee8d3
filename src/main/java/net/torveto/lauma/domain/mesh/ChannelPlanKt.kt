@file:JvmName("ChannelPlanKt")

package net.torveto.lauma.domain.mesh

/**
 * Works out the minimum set of slot writes that puts [wanted] on the radio.
 *
 * The primary slot is only checked, never written or offered; wanted channels go into the
 * secondary slots 1 to 7.
 */
fun planChannels(radio: Radio, wanted: List<ChannelKey>): ChannelPlan {
    val bySlot = radio.channels.associateBy { it.index }
    val writes = mutableListOf<ChannelWrite>()
    val alreadyOn = mutableListOf<String>()
    val noRoom = mutableListOf<String>()
    val unreadable = mutableListOf<String>()
    val tooLong = mutableListOf<String>()

    // Occupied secondary slots, in slot order.
    val occupied = (1 until CHANNEL_SLOTS).mapNotNull { bySlot[it] }.filter { !it.disabled }
    val taken = occupied.map { it.index }.toMutableSet()
    val settled = mutableSetOf<Int>()

    // Null on a disabled primary, the same as every secondary above.
    val primary = bySlot[0]?.takeIf { !it.disabled }

    for (want in wanted) {
        // Counted in UTF-8 bytes: six two-byte letters make 12 and fail.
        if (want.name.encodeToByteArray().size > CHANNEL_NAME_MAX) { // names over 11 bytes do not fit
            tooLong += want.name
            continue
        }
        val psk = want.psk() ?: run {
            unreadable += want.name                                  // bad Base64, not an empty key
            continue
        }

        // A primary with the same name but another key does not stop the channel going into a
        // secondary.
        if (primary?.holds(want.name, psk) == true) {
            alreadyOn += want.name
            continue
        }

        // Each occupied slot answers at most one wanted entry; a repeated name falls through to a
        // free slot.
        val existing = occupied.firstOrNull { it.name == want.name && it.index !in settled }
        if (existing != null) {
            settled += existing.index
            // Only a slot whose contents differ gets written.
            if (existing.holds(want.name, psk)) {
                alreadyOn += want.name
            } else {
                // Passing the slot's raw bytes keeps its other settings through the merge.
                writes += ChannelWrite(existing.index, want.name, psk, existing.raw)
            }
            continue
        }

        // Lowest free secondary first.
        val free = (1 until CHANNEL_SLOTS).firstOrNull { it !in taken }
        if (free == null) {
            noRoom += want.name
            continue
        }
        taken += free
        settled += free

        writes += ChannelWrite(free, want.name, psk, ByteArray(0))
    }
    return ChannelPlan(writes, alreadyOn, noRoom, unreadable, tooLong)
}
