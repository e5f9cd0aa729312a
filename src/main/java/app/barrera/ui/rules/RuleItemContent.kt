package app.barrera.ui.rules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.barrera.domain.CallRule

/** Tarjeta de regla (toca para editar; switch para activar/desactivar; borrar). */
@Composable
fun LazyItemScope.RuleItemContent(
    items: List<CallRule>,
    index: Int,
    onSetEnabled: (CallRule, Boolean) -> Unit,
    onDeleteRule: (CallRule) -> Unit,
    editingRule: MutableState<CallRule?>,
    showEditor: MutableState<Boolean>,
) {
    // Index must lie within items, or this throws IndexOutOfBoundsException.
    val rule = items[index]
    // Al tocar la tarjeta se abre el editor con esta regla
    val onClick: () -> Unit = remember(rule) {
        {
            editingRule.value = rule
            showEditor.value = true
        }
    }
    // onClick keeps one instance while rule is unchanged; a new rule value rebuilds it.
    RuleCard(rule, onClick, onSetEnabled, onDeleteRule)
}
