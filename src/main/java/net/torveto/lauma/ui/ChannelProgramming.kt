package net.torveto.lauma.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import net.torveto.lauma.domain.mesh.ChannelKey
import net.torveto.lauma.domain.mesh.ChannelPlan
import net.torveto.lauma.domain.radio.ProgramResult
import net.torveto.lauma.domain.radio.RadioSession
import net.torveto.lauma.domain.radio.programChannels

/**
 * Reports the outcome through result rather than throwing, so callers only read the two states.
 */
suspend fun programChannelsAndReport(
    busy: MutableState<Boolean>,
    session: RadioSession,
    chosen: List<ChannelKey>,
    plan: ChannelPlan,
    result: MutableState<ProgramResult?>,
) {
    busy.value = true
    result.value = session.program(chosen, plan)
    busy.value = false
}

/** Programs [chosen] by [plan]; a failure comes back as the result, not as a throw. */
suspend fun RadioSession.program(chosen: List<ChannelKey>, plan: ChannelPlan): ProgramResult =
    kotlin.runCatching { programChannels(chosen) }
        .getOrElse {
            // Cancelling the caller stops here rather than reporting a failure.
            currentCoroutineContext().ensureActive()
            // On failure, every planned write is reported under the third list
            ProgramResult(
                written = emptyList(),
                alreadyOn = emptyList(),
                unconfirmed = plan.writes.map { it.name },
                noRoom = emptyList(),
                unreadable = emptyList(),
            )
        }
