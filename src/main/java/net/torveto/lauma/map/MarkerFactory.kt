package net.torveto.lauma.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import net.torveto.lauma.domain.Device
import net.torveto.lauma.domain.DeviceKind
import net.torveto.lauma.domain.InfraNode
import net.torveto.lauma.domain.InfraStatus

/** Colour of anything whose own colour is missing or unreadable. */
internal const val FALLBACK_COLOUR = 0xFF3F7FB5.toInt()

/** A "#rrggbb" colour as ARGB; a missing or unreadable one gives the fallback blue. */
fun colourOf(raw: String?): Int =
    raw?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: FALLBACK_COLOUR

/**
 * Draws the map's marker images at the screen's [density], each under a name that says what it
 * shows, so an image is drawn once per look and reused.
 */
class MarkerFactory(private val density: Float) {
    private val drawn = HashMap<String, Bitmap>()

    /** A disc in the device's colour with its letter; faded while its position is stale. */
    fun device(d: Device): Pair<String, Bitmap> {
        val stale = d.position?.stale == true
        val name = "device-${d.colour}-${d.letter}" + if (stale) "-stale" else ""
        return name to drawn.getOrPut(name) { badge(colourOf(d.colour), d.letter, round = true, alpha = if (stale) 178 else 255) }
    }

    /** A square badge coloured by the node's status. */
    fun infra(n: InfraNode): Pair<String, Bitmap> {
        val name = "infra-${n.status.name.lowercase()}"
        val colour = when (n.status) {
            InfraStatus.ONLINE -> 0xFF2E9E5B.toInt()
            InfraStatus.LATE -> 0xFFE0A030.toInt()
            InfraStatus.OFFLINE -> 0xFFC0392B.toInt()
            InfraStatus.UNKNOWN -> 0xFF8A8A8A.toInt()
        }
        return name to drawn.getOrPut(name) { badge(colour, DeviceKind.INFRASTRUCTURE.letter, round = false, alpha = 255) }
    }

    /**
     * An arrowhead pointing north just outside a device disc, on an image centred like the disc, so
     * that turned by the course it points the way the device is heading.
     */
    fun course(): Pair<String, Bitmap> = COURSE_ICON to drawn.getOrPut(COURSE_ICON) {
        val side = px(2 * (RADIUS_DP + ARROW_DP))
        val c = side / 2f
        Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).also { bmp ->
            val arrow = Path().apply {
                moveTo(c, 0f)
                lineTo(c + px(ARROW_DP * 0.7f), px(ARROW_DP).toFloat())
                lineTo(c - px(ARROW_DP * 0.7f), px(ARROW_DP).toFloat())
                close()
            }
            Canvas(bmp).drawPath(arrow, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY })
        }
    }

    private fun badge(fill: Int, letter: String, round: Boolean, alpha: Int): Bitmap {
        val r = px(RADIUS_DP).toFloat()
        val stroke = px(2f).toFloat()
        val side = (2 * (r + stroke)).toInt()
        val c = side / 2f
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        fun shape(radius: Float) {
            if (round) canvas.drawCircle(c, c, radius, paint)
            else canvas.drawRoundRect(RectF(c - radius, c - radius, c + radius, c + radius), radius / 3, radius / 3, paint)
        }
        paint.color = Color.WHITE
        paint.alpha = alpha
        shape(r + stroke)
        paint.color = fill
        paint.alpha = alpha
        shape(r)
        paint.color = Color.WHITE
        paint.alpha = alpha
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = px(13f).toFloat()
        paint.typeface = Typeface.DEFAULT_BOLD
        // Baseline placed so the letter's box sits in the middle.
        canvas.drawText(letter, c, c - (paint.descent() + paint.ascent()) / 2, paint)
        return bmp
    }

    private fun px(dp: Float): Int = (dp * density).toInt().coerceAtLeast(1)

    private companion object {
        const val COURSE_ICON = "course"
        const val RADIUS_DP = 12f
        const val ARROW_DP = 8f
    }
}
