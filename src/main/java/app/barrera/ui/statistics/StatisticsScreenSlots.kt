/*
 * Fixed-text Compose slots for the activity screen: dialog titles and bodies, button labels and
 * the empty-history message. None of them captures any state, so a single instance is reused on
 * every composition. Titles and dialog text take no receiver, button labels take RowScope, and the
 * empty message takes ColumnScope to fill a Card.
 */
package app.barrera.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable lambdas used by StatisticsScreen.
internal object StatisticsScreenSlots {
    /**
     * Nothing is captured, so one shared instance serves every use.
     */
    internal val cancelClearHistoryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    /**
     * Unlike the RowScope button labels, this slot takes no receiver.
     */
    internal val disableRuleTitle: @Composable () -> Unit = {
        Text(text = "¿Desactivar esta regla?")
    }

    internal val cancelDisableRuleLabel: @Composable RowScope.() -> Unit = {
        // Same text as cancelClearHistoryLabel, kept apart so each dialog's label can change on
        // its own.
        Text(text = "Cancelar")
    }

    /**
     * Appears beside each matched rule that is still enabled. It only opens a confirmation dialog.
     */
    internal val disableRuleButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Desactivar regla")
    }

    /**
     * A positive action, so it keeps the default button colour.
     */
    internal val trustNumberButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Permitir siempre este número")
    }

    /**
     * Unlike the clear-history label, this keeps the default colour even though it blocks.
     */
    internal val blockNumberButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Bloquear este número")
    }

    /**
     * It takes no receiver, to fit AlertDialog's title slot.
     */
    internal val clearHistoryTitle: @Composable () -> Unit = {
        Text(text = "¿Borrar historial?")
    }

    /**
     * States that the rules stay untouched, so the user knows only the call history is lost.
     */
    internal val clearHistoryText: @Composable () -> Unit = {
        Text(text = "Se eliminará el historial de llamadas evaluadas por Barrera. Tus reglas de bloqueo no se modificarán.")
    }

    internal val confirmClearHistoryLabel: @Composable RowScope.() -> Unit = {
        // The error color is read from MaterialTheme when composed, so it follows whatever theme
        // is in effect where the button appears.
        Text(
            text = "Borrar",
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The ColumnScope receiver matches Card's content slot, which is how the screen passes it.
     */
    internal val emptyHistoryMessage: @Composable ColumnScope.() -> Unit = {
        // The 18.dp padding wraps only this empty-history message inside the column.
        Text(
            text = "Todavía no hay llamadas registradas por Barrera.",
            modifier = Modifier.padding(18.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Error colour marks it as destructive, matching the Borrar confirm button it leads to.
     */
    internal val clearHistoryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Borrar historial",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
