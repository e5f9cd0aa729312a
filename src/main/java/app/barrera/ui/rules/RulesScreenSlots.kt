/*
 * Holds the fixed-text Compose slot lambdas for the rules screen: button labels, the empty-state
 * card and the editor's field label and cancel button. None of them captures any state, so their
 * text and layout can change here without touching the screen's logic. Each receiver type matches
 * the slot it fills: RowScope for button content, LazyItemScope for a list item, ColumnScope for
 * card content.
 */
package app.barrera.ui.rules

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is a val on an object, so one instance is created and the same one is passed on
 * every composition.
 */
object RulesScreenSlots {
    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, which is why it
     * can be passed as content= directly.
     */
    internal val settingsButtonLabel: @Composable RowScope.() -> Unit = { Text(text="Ajustes") }

    internal val newRuleButtonLabel: @Composable RowScope.() -> Unit = { Text(text="+ Nueva regla") }

    internal val activityButtonLabel: @Composable RowScope.() -> Unit = { Text(text="Actividad") }

    // Full-width card that hosts the empty-state column below
    internal val emptyRulesCard: @Composable LazyItemScope.() -> Unit = @Composable {
        // This reads the later-declared emptyRulesMessage only when the card composes, after the
        // object has finished initializing, so it is never null here even though it is declared
        // below.
        Card(
            modifier = Modifier
                .fillMaxWidth(),
            content = RulesScreenSlots.emptyRulesMessage
        )
    }

    /**
     * Its ColumnScope receiver matches Card's content slot, which is how emptyRulesCard passes it
     * in.
     */
    internal val emptyRulesMessage: @Composable ColumnScope.() -> Unit = @Composable {
        // The 20.dp padding sits inside the card, between its edge and the text.
        Column(
            modifier = Modifier
                .padding(20.dp)
        ) {
            Text(
                text = "Aún no tienes reglas",
                style = MaterialTheme.typography.titleMedium
            )
            // The 6.dp gap separates the heading from the explanation.
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Crea una regla para bloquear números específicos o patrones que tú elijas.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Used by RulesScreen only while the call-screening role is available but not yet held.
     */
    internal val activateButtonLabel: @Composable RowScope.() -> Unit = { Text(text="Activar Barrera") }

    internal val editButtonLabel: @Composable RowScope.() -> Unit = { Text(text="Editar") }

    /**
     * Error colour sets the destructive action apart from Editar.
     */
    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Eliminar",
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Unlike its siblings it has no RowScope receiver, so it fits a slot typed () -> Unit.
     */
    internal val patternFieldLabel: @Composable () -> Unit = @Composable { Text(text="Patrón") }

    /**
     * This fills the editor's dismiss button, which closes the dialog without saving.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text="Cancelar") }
}
