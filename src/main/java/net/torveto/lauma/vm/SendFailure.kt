package net.torveto.lauma.vm

/**
 * Why a send failed.
 */
sealed interface SendFailure {
    object NoChannel : SendFailure
    object NoRadio : SendFailure
    object RadioFailed : SendFailure
    object RateLimited : SendFailure
    /**
     * code may be null; message is always present.
     */
    data class Refused(val code: String?, val message: String) : SendFailure
    object Nowhere : SendFailure
    /** The cloud was down when a send by the cloud tried it. */
    object CloudDown : SendFailure
}
