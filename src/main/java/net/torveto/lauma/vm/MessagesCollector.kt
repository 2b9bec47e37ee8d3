/*
 * Stores each emitted message list on the view model, then calls redrawMessages().
 */
package net.torveto.lauma.vm

import kotlinx.coroutines.flow.FlowCollector

import net.torveto.lauma.domain.Message

internal class MessagesCollector(private val vm: MapViewModel) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        // The list is set first, so redrawMessages() can read this emission's data.
        vm.heardMessages = value; vm.redrawMessages()
    }
}
