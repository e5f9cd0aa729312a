package app.barrera.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable lambdas used by StatisticsScreen. Those without a receiver are held under a
// fixed group key. A receiver lambda is left to the compiler's own singleton: wrapping that again
// in composableLambdaInstance fails when it runs, as the outer lambda's invoke reads the inner one
// as a two-argument function.
internal object `ComposableSingletons$StatisticsScreenKt` {
  /**
   * Nothing is captured, so one shared instance serves every use.
   */
  internal val `lambda$1498232278`: @Composable (RowScope.() -> Unit) =
      @Composable fun RowScope.() {
        Text(text = "Cancelar")
      }

  /**
   * Unlike the RowScope button labels, this slot takes no receiver. The false argument leaves it
   * untracked, which fits a body that reads only constants. Each key must stay unique within this
   * object.
   */
  internal val `lambda$-217594987`: @Composable (() -> Unit) = composableLambdaInstance(-217594987, false)
      @Composable {
    Text(text = "¿Desactivar esta regla?")
  } as @Composable (() -> Unit)

  internal val `lambda$-762111238`: @Composable (RowScope.() -> Unit) =
      @Composable fun RowScope.() {
        // Same text as the other "Cancelar" label, but its own key gives it a separate group, so
        // the two can change independently.
        Text(text = "Cancelar")
      }

  internal val `lambda$1336632764`: @Composable (RowScope.() -> Unit) =
      @Composable fun RowScope.() {
        Text(text = "Desactivar regla")
      }

  internal val `lambda$-1361365756`: @Composable (RowScope.() -> Unit) =
      @Composable fun RowScope.() {
        Text(text = "Permitir siempre este número")
      }

  internal val `lambda$-648167837`: @Composable (RowScope.() -> Unit) =
      @Composable fun RowScope.() {
        Text(text = "Bloquear este número")
      }

  internal val `lambda$1833134961`: @Composable (() -> Unit) = composableLambdaInstance(1833134961,
      false) @Composable {
    Text(text = "¿Borrar historial?")
  } as @Composable (() -> Unit)

  internal val `lambda$-1167413488`: @Composable (() -> Unit) = composableLambdaInstance(-1167413488,
      false) @Composable {
    Text(text = "Se eliminará el historial de llamadas evaluadas por Barrera. Tus reglas de bloqueo no se modificarán.")
  } as @Composable (() -> Unit)

  internal val `lambda$-1090605416`: @Composable (RowScope.() -> Unit) =
      @Composable fun RowScope.() {
        // The error color is read from MaterialTheme when composed, so it follows whatever theme
        // is in effect where the button appears.
        Text(
          text = "Borrar",
          color = MaterialTheme.colorScheme.error,
        )
      }

  internal val `lambda$-1735179043`: @Composable (ColumnScope.() -> Unit) =
      @Composable fun ColumnScope.() {
    // The 18.dp padding wraps only this empty-history message inside the column.
    Text(
      text = "Todavía no hay llamadas registradas por Barrera.",
      modifier = Modifier.padding(18.dp),
      style = MaterialTheme.typography.bodyMedium,
    )
  }

  internal val `lambda$1165518814`: @Composable (RowScope.() -> Unit) =
      @Composable fun RowScope.() {
        Text(
          text = "Borrar historial",
          color = MaterialTheme.colorScheme.error,
        )
      }
}
