package net.torveto.lauma.domain.diag

import kotlinx.serialization.json.Json

import net.torveto.lauma.domain.Log

/**
 * Crash reports on disk, one JSON file per report, at most [KEEP] of them.
 */
class CrashStore(
    private val files: CrashFiles,
) {
    /**
     * ignoreUnknownKeys lets files with extra fields still parse instead of being deleted as
     * unreadable by pending.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Writes [report], first removing the oldest files so that at most [KEEP]
     * remain afterwards.
     *
     * Never throws. Returns whether the report was written.
     */
    @Suppress("TooGenericExceptionCaught")
    fun save(report: CrashReport): Boolean =
        try {
            // KEEP - 1 leaves room for this report: with 20 files present, the oldest one goes and
            // the new write makes 20 again.
            prune(KEEP - 1)
            files.write(name(report.id), json.encodeToString(CrashReport.serializer(), report))
        } catch (e: Throwable) {
            // Any failure just means nothing was saved.
            false
        }

    /**
     * Stored reports, oldest first.
     *
     * A file that cannot be read or parsed is deleted rather than reported as
     * pending.
     */
    fun pending(): List<CrashReport> {
        val reports = ArrayList<CrashReport>()
        for (name in files.list()) {
            val report =
                files.read(name)?.let {
                    try {
                        json.decodeFromString(CrashReport.serializer(), it)
                    } catch (e: Throwable) {
                        Log.w(TAG, "discarding an unreadable crash report: $name")
                        null
                    }
                }
            when {
                // Covers both a failed read and a failed parse, and the file is removed either
                // way.
                report == null -> {
                    files.delete(name)
                }
                else -> {
                    reports.add(report)
                }
            }
        }
        return reports
            .sortedBy { it.ts }
    }

    /**
     * Removes the stored report with [id]. Only ever after a confirmed upload.
     */
    fun delete(id: String) {
        files.delete(name(id))
    }

    /**
     * Removes the oldest files (by name) until no more than [keep] remain.
     */
    private fun prune(keep: Int) {
        val names = files.list()
        if (names.size <= keep) return
        // For example, 25 names and keep 19 delete the 6 lowest names. With ids from
        // CrashIds.mint, the lowest names are the oldest.
        for (name in names.sorted().dropLast(keep)) files.delete(name)
    }

    private fun name(id: String): String = "$PREFIX$id$SUFFIX"

    companion object {
        const val PREFIX = "crash-"
        const val SUFFIX = ".json"

        /**
         * Bounds the directory: the most reports kept on disk.
         */
        const val KEEP = 20

        private const val TAG = "CrashStore"
    }
}
