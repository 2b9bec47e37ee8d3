package net.torveto.lauma.domain.radio

/** The outcome of a Wi-Fi write. */
sealed interface WifiOutcome {
    /**
     * Neither outcome carries data, so each is one shared object.
     */
    object Written : WifiOutcome

    object NotConfirmed : WifiOutcome
}
