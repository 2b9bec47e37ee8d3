package net.torveto.lauma.ui

import net.torveto.lauma.domain.radio.RadioSession

/** Stops the radio session. */
private suspend fun stopSession(setup: RadioSession) {
    // Suspends until the session's stop call returns; callers resume only after that.
    setup.stop()
}
