package net.torveto.lauma.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

/// Lets UI tests and tools outside the app find composables by their test tags.
fun Modifier.exposeTestTags(): Modifier = semantics { testTagsAsResourceId = true }
