package net.torveto.lauma.domain.radio

/**
 * What programming a radio came to, sorted by outcome so the report can tell
 * what was done, what was already in place and what is still left.
 */
class ProgramResult(
    /** Confirmed written to the radio. */
    val written: List<String>,
    /** Already correct on the radio, and the radio said so. */
    val alreadyOn: List<String>,
    /** Attempted, but the radio never confirmed the write. */
    val unconfirmed: List<String>,
    /** Asked for, but the radio had no slot to hold them. */
    val noRoom: List<String>,
    /** Not checked: the radio stopped answering before we could read them. */
    val unreadable: List<String>,
    /** Not sent: too long for the radio. */
    val tooLong: List<String> = emptyList(),
) {
    /** True when nothing was written or left undone; entries already on the radio don't count. */
    val nothingToDo: Boolean
        get() = written.isEmpty() && unconfirmed.isEmpty() && noRoom.isEmpty() &&
            unreadable.isEmpty() && tooLong.isEmpty()
}
