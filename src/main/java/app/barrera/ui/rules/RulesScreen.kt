/*
 * Shows the list of rules and a dialog that creates a rule or edits one. The screen holds no rule
 * data of its own: the parent passes the rules in and gets every change back through the
 * callbacks. Two remembered states, the rule being edited and whether the editor is open, connect
 * the list rows to the dialog. RuleEditorDialog keeps its own draft of the match type and pattern,
 * checks the draft for a digit, asks RuleSafetyEvaluator whether it is broad, and returns it
 * through onSave. RuleCard draws one rule and reports taps on its switch, edit button and delete
 * button.
 */
package app.barrera.ui.rules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.barrera.domain.CallRule
import app.barrera.domain.RuleMatchType
import app.barrera.domain.RuleSafetyEvaluator
import app.barrera.ui.AppDestination
import app.barrera.ui.BarreraBottomNavigation

/**
 * Lists the rules and opens the editor for a new rule or for the tapped one. Rules arrive as a
 * parameter; every change is reported through the callbacks.
 */
@Composable
fun RulesScreen(
    rules: List<CallRule>,
    callScreeningRoleAvailable: Boolean,
    callScreeningRoleHeld: Boolean,
    onRequestCallScreeningRole: () -> Unit,
    onViewActivity: () -> Unit,
    onOpenSettings: () -> Unit,
    currentDestination: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
    onCreateRule: (RuleMatchType, String) -> Unit,
    onUpdateRule: (String, RuleMatchType, String) -> Unit,
    onSetEnabled: (String, Boolean) -> Unit,
    onDeleteRule: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null editingRule with showEditor set opens the editor for a new rule.
    val editingRule = remember { mutableStateOf<CallRule?>(null) }
    // This needs its own flag because null in editingRule already means "new rule", so null cannot
    // also mean "editor closed".
    val showEditor = remember { mutableStateOf(false) }

    // AlertDialog opens in its own window, so calling it before the Scaffold has no effect on
    // where the list is laid out.
    if (showEditor.value) {
        RuleEditorDialog(
            rule = editingRule.value,
            onDismiss = { showEditor.value = false },
            onSave = { matchType, pattern ->
                val rule = editingRule.value
                if (rule == null) {
                    // editingRule is read when Guardar is pressed, not when the dialog opened, so
                    // a null there always becomes a create.
                    onCreateRule(matchType, pattern)
                } else {
                    // For a rule with id "r1", this sends "r1" together with the draft type and
                    // pattern, and the caller replaces that rule's fields.
                    onUpdateRule(rule.id, matchType, pattern)
                }
                showEditor.value = false
            },
        )
    }

    // innerPadding from the Scaffold keeps the last rows clear of the bottom navigation bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            BarreraBottomNavigation(
                currentDestination = currentDestination,
                onDestinationSelected = onDestinationSelected,
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title and all the action buttons share one lazy item, so they scroll away
            // together as a single block.
            item {
                Text("Reglas", style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(12.dp))
                // editingRule is reset here because closing the dialog never clears it; without
                // the reset, a rule edited earlier would be updated instead of a new one being
                // created.
                Button(
                    onClick = {
                        editingRule.value = null
                        showEditor.value = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = RulesScreenSlots.newRuleButtonLabel,
                )
                Spacer(Modifier.height(8.dp))
                // Each button gets weight(1f), so the two split the row width equally whatever
                // their label lengths.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = onViewActivity,
                        modifier = Modifier.weight(1f),
                        content = RulesScreenSlots.activityButtonLabel,
                    )
                    OutlinedButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.weight(1f),
                        content = RulesScreenSlots.settingsButtonLabel,
                    )
                }
                // Offered only while the role exists and is not yet granted, as on Home.
                if (callScreeningRoleAvailable && !callScreeningRoleHeld) {
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = onRequestCallScreeningRole,
                        modifier = Modifier.fillMaxWidth(),
                        content = RulesScreenSlots.activateButtonLabel,
                    )
                }
            }

            // An empty list shows a single explanatory card in place of rows.
            if (rules.isEmpty()) {
                item(content = RulesScreenSlots.emptyRulesCard)
            } else {
                // NullContentType returns null for every item, so all rows share one content type.
                // LazyColumn rejects duplicate keys, so the ids that the key lambda reads must be
                // unique. The two state holders are passed themselves, not their values, so a row
                // can write to them.
                items(
                    count = rules.size,
                    key = ItemKeyAt({ (it as CallRule).id }, rules),
                    contentType = ItemContentTypeAt(NullContentType, rules),
                ) { index ->
                    RuleItemContent(
                        items = rules,
                        index = index,
                        onSetEnabled = { rule, enabled -> onSetEnabled(rule.id, enabled) },
                        onDeleteRule = { rule -> onDeleteRule(rule.id) },
                        editingRule = editingRule,
                        showEditor = showEditor,
                    )
                }
            }
        }
    }
}

/**
 * Tapping the card or "Editar" runs onClick; the switch and "Eliminar" act on this rule at once.
 */
@Composable
fun RuleCard(
    rule: CallRule,
    onClick: () -> Unit,
    onSetEnabled: (CallRule, Boolean) -> Unit,
    onDeleteRule: (CallRule) -> Unit,
) {
    // The card is clickable as a whole, so a tap anywhere outside the switch and the buttons also
    // runs onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        rule.matchType.label(),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(rule.pattern, style = MaterialTheme.typography.titleMedium)
                }
                // checked comes only from rule.enabled, so the switch moves only after the caller
                // sends back a rules list with the new value.
                Switch(
                    checked = rule.enabled,
                    onCheckedChange = { enabled -> onSetEnabled(rule, enabled) },
                )
            }
            Row {
                TextButton(
                    onClick = onClick,
                    content = RulesScreenSlots.editButtonLabel,
                )
                // Deletion is reported at once, with no confirmation step on this screen.
                TextButton(
                    onClick = { onDeleteRule(rule) },
                    content = RulesScreenSlots.deleteButtonLabel,
                )
            }
        }
    }
}

/**
 * Editor for a new rule (rule is null) or an existing one. Saving stays disabled while the
 * pattern has no digit, since RuleService refuses such a pattern.
 */
@Composable
private fun RuleEditorDialog(
    rule: CallRule?,
    onDismiss: () -> Unit,
    onSave: (RuleMatchType, String) -> Unit,
) {
    // Keyed on rule, so opening the dialog for a different rule resets the draft. A new rule
    // starts as EXACT with an empty pattern.
    var matchType by remember(rule) { mutableStateOf(rule?.matchType ?: RuleMatchType.EXACT) }
    // orEmpty turns the missing pattern of a new rule into "", which has no digit, so Guardar
    // starts out disabled.
    var pattern by remember(rule) { mutableStateOf(rule?.pattern.orEmpty()) }
    // For example, "+56" passes and "abc" or "" fail; any Unicode digit counts, not only ASCII
    // ones.
    val hasDigit = pattern.any(Char::isDigit)
    // Keyed on both inputs, so the evaluator runs again only when the type or the pattern changes,
    // not on every recomposition.
    val isBroad = remember(matchType, pattern) {
        RuleSafetyEvaluator().evaluate(matchType, pattern).isBroad
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (rule == null) "Nueva regla" else "Editar regla") },
        text = {
            Column {
                // One radio row per enum entry, in declaration order, so a new entry shows up here
                // without any change to this code.
                RuleMatchType.entries.forEach { type ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = type == matchType, onClick = { matchType = type }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the whole row's selectable is the only click target
                        // and a tap is not handled twice.
                        RadioButton(selected = type == matchType, onClick = null)
                        Text(type.label(), modifier = Modifier.padding(start = 8.dp))
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = pattern,
                    onValueChange = { pattern = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = RulesScreenSlots.patternFieldLabel,
                )
                // The missing-digit message takes priority. The broad-pattern warning appears only
                // once the pattern has a digit, and it never blocks saving.
                if (!hasDigit) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "El patrón debe contener al menos un dígito.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (isBroad) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Regla demasiado amplia: con tan pocos dígitos puede bloquear muchas llamadas.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(matchType, pattern) }, enabled = hasDigit) {
                // Only hasDigit enables this button, so a broad pattern can still be saved. The
                // pattern is passed exactly as typed, without trimming.
                Text("Guardar")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = RulesScreenSlots.cancelButtonLabel,
            )
        },
    )
}

/**
 * Spanish name of a match type, shared by the rules and activity screens.
 */
internal fun RuleMatchType.label(): String = when (this) {
    // The when has no else branch, so adding a RuleMatchType entry without a label here fails to
    // compile.
    RuleMatchType.EXACT -> "Número exacto"
    RuleMatchType.STARTS_WITH -> "Empieza con"
    RuleMatchType.ENDS_WITH -> "Termina con"
    RuleMatchType.CONTAINS -> "Contiene"
}
