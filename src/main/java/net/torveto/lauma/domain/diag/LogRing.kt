package net.torveto.lauma.domain.diag

import net.torveto.lauma.domain.Log

/**
 * The last few hundred log lines, kept in memory so a crash report has lines
 * to carry.
 *
 * It records everything [Log] is told to write, in a ring of [SIZE] lines;
 * the oldest line is overwritten first.
 */
object LogRing {
    /**
     * How many lines the ring holds.
     */
    const val SIZE = 400

    private val lines = arrayOfNulls<String>(SIZE)

    /**
     * Chains into [Log.sink]: every line is recorded here and still handed to
     * the previous sink. A chain rather than a replacement.
     */
    fun install() {
        val forward = Log.sink
        Log.sink = { level, tag, message, throwable ->
            add(level, tag, message, throwable?.toString())
            forward(level, tag, message, throwable)
        }
    }

    /** Records one line as `LEVEL/tag: message`, followed by ` -- error` when given. */
    @Synchronized
    fun add(level: Log.Level, tag: String, message: String, error: String? = null) {
        val tail = if (error != null) " -- $error" else ""
        // head only grows and the slot is head modulo SIZE, so the 401st line (head 400)
        // overwrites slot 0.
        lines[head++ % SIZE] = "$level/$tag: $message$tail"
    }

    /**
     * Up to the last [count] lines, oldest first, newest last.
     *
     * [count] is capped at [SIZE].
     */
    fun tail(count: Int = 120): List<String> {
        // head is read once so the range stays fixed while writers go on.
        val end = head
        // For example, head 450 and count 120 give start 330, reading slots 330 to 399 then 0 to
        // 49.
        val start = (end - count.coerceAtMost(SIZE)).coerceAtLeast(0)
        // The buffer is read without stopping the writers, so a slot can be
        // mid-update: null, or a line from the lap before this read started.
        val out = ArrayList<String>(end - start)
        for (i in start until end) {
            // Null slots are skipped, so fewer than count lines can come back.
            lines[i % SIZE]?.let { out.add(it) }
        }
        return out
    }

    /** Empties the ring. */
    fun clear() {
        for (i in lines.indices) {
            lines[i] = null
        }
        head = 0
    }

    private var head = 0
}
