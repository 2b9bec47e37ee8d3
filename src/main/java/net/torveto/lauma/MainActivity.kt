package net.torveto.lauma

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import net.torveto.lauma.ui.LaumaLocale
import net.torveto.lauma.ui.exposeTestTags
import net.torveto.lauma.ui.systemLanguage
import net.torveto.lauma.ui.theme.LaumaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw edge-to-edge behind the system bars.
        enableEdgeToEdge()
        // Keep the screen on while the activity is visible.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // This cast only succeeds when the manifest names LaumaApplication as the application
        // class.
        val app = application as LaumaApplication
        setContent {
            // The language override persists in the session; without one the system language is used.
            val context = LocalContext.current
            // remember keeps the chosen language across recompositions. The change callback writes
            // both the session and this state, so the new language is stored and shown at once.
            var language by remember { mutableStateOf(app.session.language ?: systemLanguage(context)) }
            Box(modifier = Modifier.fillMaxSize().exposeTestTags(), contentAlignment = Alignment.TopStart) {
                LaumaLocale(context, language) {
                    LaumaTheme {
                        Root(
                            app = app,
                            language = language,
                            onLanguageChange = { lang ->
                                app.session.language = lang
                                language = lang
                            },
                            onOpenWeb = ::openWeb,
                        )
                    }
                }
            }
        }
    }

    /**
     * Launch [baseUrl]'s page in the system browser. Any failure to start the activity
     * is swallowed.
     */
    private fun openWeb(baseUrl: String) {
        // A failure here, such as no app handling ACTION_VIEW, leaves the user on the current
        // screen instead of crashing the activity.
        runCatching {
            // Trailing slashes are trimmed and exactly one is added back, so "host/path",
            // "host/path/" and "host/path//" all open "host/path/".
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${baseUrl.trimEnd('/')}/")))
        }
    }
}
