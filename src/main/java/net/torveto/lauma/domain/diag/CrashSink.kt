package net.torveto.lauma.domain.diag

/**
 * Uploads stored reports.
 */
interface CrashSink {
    /**
     * Uploads [report]. Returns true when it was accepted, false when it was
     * declined; may also throw on failure. In both failure cases the report
     * stays on disk.
     */
    suspend fun uploadCrash(report: CrashReport): Boolean
}
