/*
 * Shows call activity from a StatisticsSnapshot: totals, blocks per day, matches per rule and
 * recent calls. Per-call actions appear only where RecentActivityActionPolicy, the current rules
 * and the trusted numbers allow them. Every change goes out through callbacks. Two destructive
 * actions, clearing the history and disabling a rule, first set local state that opens a
 * confirmation dialog, and the callback runs only when that dialog is confirmed. Dates are
 * formatted in Spanish in the device's time zone.
 */
package app.barrera.ui.statistics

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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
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
import app.barrera.application.RecentActivityActionPolicy
import app.barrera.application.StatisticsSnapshot
import app.barrera.domain.CallAllowReason
import app.barrera.domain.CallBlockReason
import app.barrera.domain.CallDecision
import app.barrera.domain.CallRule
import app.barrera.domain.MatchedRuleSnapshot
import app.barrera.ui.AppDestination
import app.barrera.ui.BarreraBottomNavigation
import app.barrera.ui.rules.label
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A fixed Spanish locale gives Spanish day and month names whatever language the device uses.
 */
private val spanish = Locale.forLanguageTag("es")
/**
 * Abbreviated weekday, day number and abbreviated month, with no year, so the same day in
 * different years looks identical.
 */
private val dayFormatter = DateTimeFormatter.ofPattern("EEE d MMM", spanish)
/**
 * Adds the year and a 24-hour time, since a recent call can be older than the current year.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", spanish)

/**
 * Shows the snapshot StatisticsService built and offers, per call, the actions that
 * RecentActivityActionPolicy allows. Clearing the history and disabling a rule ask first.
 */
@Composable
fun StatisticsScreen(
    snapshot: StatisticsSnapshot,
    rules: List<CallRule>,
    trustedNumbers: List<String>,
    currentDestination: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
    onClearHistory: () -> Unit,
    onBlockNumber: (String) -> Unit,
    onTrustNumber: (String) -> Unit,
    onDisableRule: (MatchedRuleSnapshot) -> Unit,
    onViewRules: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so that one policy instance serves every recomposition and every row.
    val actionPolicy = remember { RecentActivityActionPolicy() }
    var showClearConfirmation by remember { mutableStateOf(false) }
    // Null means no disable dialog. A value holds the matched-rule snapshot the user tapped.
    var ruleToDisable by remember { mutableStateOf<MatchedRuleSnapshot?>(null) }

    if (showClearConfirmation) {
        // The flag is cleared before onClearHistory runs, so the dialog closes even if the caller
        // takes time.
        AlertDialog(
            onDismissRequest = { showClearConfirmation = false },
            title = StatisticsScreenSlots.clearHistoryTitle,
            text = StatisticsScreenSlots.clearHistoryText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearConfirmation = false
                        onClearHistory()
                    },
                    content = StatisticsScreenSlots.confirmClearHistoryLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearConfirmation = false },
                    content = StatisticsScreenSlots.cancelClearHistoryLabel,
                )
            },
        )
    }

    // The text uses the snapshot's type and pattern, so the dialog shows the rule as it was when
    // the call matched.
    ruleToDisable?.let { rule ->
        AlertDialog(
            onDismissRequest = { ruleToDisable = null },
            title = StatisticsScreenSlots.disableRuleTitle,
            text = {
                Text("${rule.matchType.label()} ${rule.pattern}. Dejará de bloquear llamadas hasta que la actives de nuevo.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        ruleToDisable = null
                        onDisableRule(rule)
                    },
                ) {
                    Text("Desactivar")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { ruleToDisable = null },
                    content = StatisticsScreenSlots.cancelDisableRuleLabel,
                )
            },
        )
    }

    // innerPadding keeps the list clear of the bottom bar.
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
            item {
                Text("Actividad", style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onViewRules, modifier = Modifier.weight(1f)) {
                        Text("Ver reglas")
                    }
                    TextButton(
                        onClick = { showClearConfirmation = true },
                        modifier = Modifier.weight(1f),
                        content = StatisticsScreenSlots.clearHistoryButtonLabel,
                    )
                }
            }

            // The four totals come straight from the snapshot; this screen does no counting.
            item {
                SummaryCard(title = "Resumen") {
                    CountRow("Evaluadas", snapshot.totalEvaluated)
                    CountRow("Bloqueadas", snapshot.totalBlocked)
                    CountRow("Permitidas", snapshot.totalAllowed)
                    CountRow("Bloqueadas hoy", snapshot.blockedToday)
                }
            }

            item {
                SummaryCard(title = "Bloqueos por día") {
                    // Days appear in the order the snapshot lists them. An empty list leaves a
                    // card that has only its title.
                    snapshot.dailyBlocked.forEach { day ->
                        CountRow(day.date.format(dayFormatter), day.blockedCount)
                    }
                }
            }

            // The card is left out entirely when no rule has matched.
            if (snapshot.ruleMatches.isNotEmpty()) {
                item {
                    SummaryCard(title = "Coincidencias por regla") {
                        snapshot.ruleMatches.forEach { match ->
                            CountRow("${match.matchType.label()} ${match.pattern}", match.count)
                        }
                    }
                }
            }

            item {
                Text("Llamadas recientes", style = MaterialTheme.typography.titleLarge)
            }

            if (snapshot.recentEvents.isEmpty()) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        content = StatisticsScreenSlots.emptyHistoryMessage,
                    )
                }
            } else {
                // Keyed by event id, so ids must be unique within recentEvents, as LazyColumn
                // rejects duplicate keys.
                items(snapshot.recentEvents, key = { it.id }) { event ->
                    val recurrence = snapshot.recurringCallInfoByEventId[event.id]
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A blank number, including one of only spaces, is replaced with a
                                // readable placeholder.
                                Text(
                                    event.phoneNumber.ifBlank { "Número no disponible" },
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // Both when expressions have no else branch, so a new CallDecision
                                // value must be handled here before the code compiles.
                                Text(
                                    text = when (event.decision) {
                                        CallDecision.BLOCK -> "Bloqueada"
                                        CallDecision.ALLOW -> "Permitida"
                                    },
                                    color = when (event.decision) {
                                        CallDecision.BLOCK -> MaterialTheme.colorScheme.error
                                        CallDecision.ALLOW -> MaterialTheme.colorScheme.primary
                                    },
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                            // Converted in the device's current zone each time the row composes.
                            // For example, 0 ms shows as 1 January 1970 at 00:00 in a UTC zone.
                            Text(
                                Instant.ofEpochMilli(event.timestampEpochMillis)
                                    .atZone(ZoneId.systemDefault())
                                    .format(timeFormatter),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Block reasons come before allow reasons, joined with ", ". For
                            // example, [INTERNATIONAL] and [TRUSTED_EXCEPTION] give "Motivo:
                            // número internacional, número de confianza".
                            val reasons = event.blockReasons.map { it.label() } + event.allowReasons.map { it.label() }
                            if (reasons.isNotEmpty()) {
                                Text("Motivo: ${reasons.joinToString()}", style = MaterialTheme.typography.bodyMedium)
                            }
                            // The line appears only when the snapshot's map has an entry for this
                            // event id.
                            if (recurrence != null) {
                                Text(
                                    "${recurrence.callCount} llamadas en los últimos ${recurrence.windowDays} días",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // A call can match several rules, and each one gets its own row.
                            event.matchedRules.forEach { match ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        "Regla: ${match.matchType.label()} ${match.pattern}",
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // Offered only while the matched rule is still on.
                                    if (rules.any { it.id == match.ruleId && it.enabled }) {
                                        // Tapping this sets ruleToDisable, which opens the
                                        // confirmation dialog above.
                                        TextButton(
                                            onClick = { ruleToDisable = match },
                                            content = StatisticsScreenSlots.disableRuleButtonLabel,
                                        )
                                    }
                                }
                            }
                            // The raw phoneNumber, not the placeholder text, goes to the callback.
                            if (actionPolicy.canBlockNumber(event, rules, trustedNumbers)) {
                                TextButton(
                                    onClick = { onBlockNumber(event.phoneNumber) },
                                    content = StatisticsScreenSlots.blockNumberButtonLabel,
                                )
                            }
                            // Only the trusted list is consulted here, unlike the block check,
                            // which also looks at the rules.
                            if (actionPolicy.canTrustNumber(event, trustedNumbers)) {
                                TextButton(
                                    onClick = { onTrustNumber(event.phoneNumber) },
                                    content = StatisticsScreenSlots.trustNumberButtonLabel,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks a title above caller-supplied rows inside a padded card.
 */
@Composable
private fun SummaryCard(
    title: String,
    content: @Composable () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // content has no ColumnScope receiver, yet its rows still stack vertically because
            // they are called inside this Column.
            content()
        }
    }
}

/**
 * SpaceBetween pushes the label to the left edge and the count to the right edge.
 */
@Composable
private fun CountRow(
    label: String,
    count: Int,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(count.toString(), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Lower case because the text is joined after "Motivo:" in a sentence. The when has no else
 * branch, so every reason needs a label.
 */
private fun CallBlockReason.label(): String = when (this) {
    CallBlockReason.MANUAL_RULE -> "regla de bloqueo"
    CallBlockReason.INTERNATIONAL -> "número internacional"
    CallBlockReason.LEGACY_UNKNOWN -> "motivo no registrado"
}

/**
 * CallAllowReason has a single entry for now, so every allowed row with a reason shows this text.
 */
private fun CallAllowReason.label(): String = when (this) {
    CallAllowReason.TRUSTED_EXCEPTION -> "número de confianza"
}
