package net.torveto.lauma.domain.diag

/**
 * The disk area crash reports wait in until they can be sent.
 *
 * One file per report. The contract carries no `Context`, so the store stays
 * pure Kotlin.
 */
interface CrashFiles {
    /** Every file name waiting, in no particular order. */
    fun list(): List<String>

    /**
     * Returns null when the file can't be read; CrashStore.pending then deletes that name.
     */
    fun read(name: String): String?

    /**
     * Writes [text] to the file [name]. Returns whether it was written.
     */
    fun write(
        name: String,
        text: String,
    ): Boolean

    fun delete(name: String)
}
