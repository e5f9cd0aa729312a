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

// Static composable lambdas used by StatisticsScreen, each held under its fixed group key.
internal object `ComposableSingletons$StatisticsScreenKt` {
  /**
   * Nothing is captured, so one shared instance serves every use. The false argument leaves it
   * untracked, which fits a body that reads only constants. Each key must stay unique within this
   * object.
   */
  internal val `lambda$1498232278`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      1498232278,
      false,
      @Composable fun RowScope.() {
        Text(text = "Cancelar")
      },
  ) as @Composable (RowScope.() -> Unit)

  /**
   * Unlike the RowScope button labels, this slot takes no receiver.
   */
  internal val `lambda$-217594987`: @Composable (() -> Unit) = composableLambdaInstance(-217594987, false)
      @Composable {
    Text(text = "¿Desactivar esta regla?")
  } as @Composable (() -> Unit)

  internal val `lambda$-762111238`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -762111238,
      false,
      @Composable fun RowScope.() {
        // Same text as the other "Cancelar" label, but its own key gives it a separate group, so
        // the two can change independently.
        Text(text = "Cancelar")
      },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$1336632764`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      1336632764,
      false,
      @Composable fun RowScope.() {
        Text(text = "Desactivar regla")
      },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1361365756`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -1361365756,
      false,
      @Composable fun RowScope.() {
        Text(text = "Permitir siempre este número")
      },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-648167837`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -648167837,
      false,
      @Composable fun RowScope.() {
        Text(text = "Bloquear este número")
      },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$1833134961`: @Composable (() -> Unit) = composableLambdaInstance(1833134961,
      false) @Composable {
    Text(text = "¿Borrar historial?")
  } as @Composable (() -> Unit)

  internal val `lambda$-1167413488`: @Composable (() -> Unit) = composableLambdaInstance(-1167413488,
      false) @Composable {
    Text(text = "Se eliminará el historial de llamadas evaluadas por Barrera. Tus reglas de bloqueo no se modificarán.")
  } as @Composable (() -> Unit)

  internal val `lambda$-1090605416`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -1090605416,
      false,
      @Composable fun RowScope.() {
        // The error color is read from MaterialTheme when composed, so it follows whatever theme
        // is in effect where the button appears.
        Text(
          text = "Borrar",
          color = MaterialTheme.colorScheme.error,
        )
      },
  ) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1735179043`: @Composable (ColumnScope.() -> Unit) =
      composableLambdaInstance(-1735179043, false, @Composable fun ColumnScope.() {
    // The 18.dp padding wraps only this empty-history message inside the column.
    Text(
      text = "Todavía no hay llamadas registradas por Barrera.",
      modifier = Modifier.padding(18.dp),
      style = MaterialTheme.typography.bodyMedium,
    )
  }) as @Composable (ColumnScope.() -> Unit)

  internal val `lambda$1165518814`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      1165518814,
      false,
      @Composable fun RowScope.() {
        Text(
          text = "Borrar historial",
          color = MaterialTheme.colorScheme.error,
        )
      },
  ) as @Composable (RowScope.() -> Unit)
}
