package net.torveto.lauma.domain.radio

/** Thrown when a send through a radio cannot complete. */
class RadioSendError(
    val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.name, cause) {
    /**
     * Each name also becomes the exception's message, through reason.name.
     */
    enum class Reason {
        /** No radio to send through. */
        NO_RADIO,

        /** No channel for this send to go out on. */
        NO_CHANNEL,

        /** Writing to the radio failed. */
        WRITE_FAILED,
    }
}
