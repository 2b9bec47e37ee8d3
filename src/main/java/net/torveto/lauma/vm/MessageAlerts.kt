package net.torveto.lauma.vm

import net.torveto.lauma.domain.Message

/**
 * Alerts for messages that arrive unseen. [arrived] reports a new message together with the
 * unread count; [seen] clears the alert. [None] does nothing.
 */
interface MessageAlerts {
    fun arrived(message: Message, unread: Int)

    fun seen()

    /**
     * Stateless no-op for callers that need a MessageAlerts but want no alerts.
     */
    object None : MessageAlerts {
        override fun arrived(
            message: Message,
            unread: Int,
        ) {}

        override fun seen() {}
    }
}
