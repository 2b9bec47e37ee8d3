package net.torveto.lauma.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import java.util.Locale

/**
 * Reading these outside LaumaLocale throws instead of giving a default.
 */
val LocalStringLookup = compositionLocalOf<Strings> { error("No Strings provided; wrap the content in LaumaLocale") }
val LocalFmt = compositionLocalOf<Fmt> { error("No Fmt provided; wrap the content in LaumaLocale") }

val LANGUAGES = listOf("fi", "en")

/// Provide Strings and Fmt for an explicit language tag, or for the system language
/// when `language` is null, using Resources built for that locale.
@Composable
fun LaumaLocale(context: Context, language: String?, content: @Composable () -> Unit) {
    // Rebuilt only when the language or the context changes, and the copied configuration keeps
    // the context's other settings.
    val resources = remember(language, context) {
        val locale = Locale.forLanguageTag(language ?: systemLanguage(context))
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // Layout direction follows the chosen locale, not the system one.
        config.setLayoutDirection(locale)
        context.createConfigurationContext(config).resources
    }
    val strings = remember(resources) { Strings(resources) }
    val fmt = remember(resources) { Fmt(resources) }
    CompositionLocalProvider(
        LocalStringLookup provides strings,
        LocalFmt provides fmt,
        content = content,
    )
}

/// The device's system language if it is one we ship, else "fi".
fun systemLanguage(context: Context): String {
    // Only the first of the user's preferred locales is checked.
    val sys = context.resources.configuration.locales[0].language
    return if (sys in LANGUAGES) sys else LANGUAGES.first()
}

/// The other shipped language.
fun otherLanguage(current: String): String = if (current == "fi") "en" else "fi"
