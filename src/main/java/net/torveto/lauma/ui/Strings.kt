package net.torveto.lauma.ui

import android.content.res.Resources

/// The app's texts in the chosen language: `s(R.string.x)` or `s(R.string.x, args...)`.
class Strings(private val res: Resources) {
    operator fun invoke(id: Int, vararg args: Any?): String =
        if (args.isEmpty()) res.getString(id) else res.getString(id, *args)
}
