/*
 * Turns an incoming message into a high-priority alert and removes it once messages are seen.
 * arrived checks the notification permission, registers the channel, builds a title from sender
 * and channel, points a tap back at MainActivity and posts under the fixed ID; seen cancels that
 * same ID. Because both go through one manager and one ID, each arrival overwrites the previous
 * alert rather than adding another.
 */
package net.torveto.lauma.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import net.torveto.lauma.MainActivity
import net.torveto.lauma.R
import net.torveto.lauma.domain.Log
import net.torveto.lauma.domain.Message
import net.torveto.lauma.vm.MessageAlerts

/**
 * Posts the notification for newly arrived messages.
 *
 * One notification, replaced in place.
 */
class MessageNotifier(private val context: Context) : MessageAlerts {

    private val manager = NotificationManagerCompat.from(context)

    override fun arrived(message: Message, unread: Int) {
        // On API 33 and above without POST_NOTIFICATIONS granted, the message is dropped silently,
        // before any channel is created.
        if (!allowed()) return

        // Runs on every arrival so the channel exists before notify posts to CHANNEL; registering
        // an existing channel ID again does not reset the user's settings for it.
        ensureChannel()

        // Fall back to a generic name when the sender is unknown.
        val who = message.senderUser ?: message.sender ?: context.getString(R.string.notify_msg_someone)
        // With sender S and channel C the title is notify_msg_on formatted with S and C; a null or
        // blank channel leaves just S.
        val title = message.channel?.takeIf { it.isNotBlank() }
            ?.let { context.getString(R.string.notify_msg_on, who, it) } ?: who

        // Bring the existing activity to the front instead of stacking a new one.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The count is set only above one: unread 3 shows 3, unread 1 shows no count.
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify_message)
            .setContentTitle(title)
            .setContentText(message.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .apply { if (unread > 1) setNumber(unread) }
            .build()

        // Guarded anyway: POST_NOTIFICATIONS can be revoked between the check and this call.
        runCatching { manager.notify(ID, note) }
            .onFailure { Log.w(TAG, "notify: $it") }
    }

    /**
     * Failures while cancelling are ignored without logging.
     */
    override fun seen() {
        runCatching { manager.cancel(ID) }
    }

    private fun allowed(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL,
            context.getString(R.string.notify_msg_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notify_msg_channel_hint)
            enableVibration(true)
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private companion object {
        const val TAG = "MessageNotifier"
        const val CHANNEL = "messages"

        const val ID = 1
    }
}
