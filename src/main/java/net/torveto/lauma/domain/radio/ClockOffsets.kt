/*
 * Declares a store whose list of radio clock offsets can be read and replaced.
 */
package net.torveto.lauma.domain.radio

interface ClockOffsets {
    /**
     * The list type is read-only, so changing it means assigning a new list.
     */
    var clockOffsets: List<ClockOffset>
}
