package net.torveto.lauma.domain.radio

/** Wi-Fi 書き込みの結果。 */
sealed interface WifiOutcome {
    /**
     * Neither outcome carries data, so each is one shared object.
     */
    object Written : WifiOutcome

    object NotConfirmed : WifiOutcome
}
