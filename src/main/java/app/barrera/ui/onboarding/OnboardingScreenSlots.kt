/*
 * Reusable composable slot lambdas for onboarding: a fixed button label and an empty slot.
 */
package app.barrera.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons.
 */
internal val activateButtonLabel: @Composable RowScope.() -> Unit = { Text("Activar Barrera") }

// Content slot that renders nothing.
internal val emptyContent: @Composable () -> Unit = {  }
