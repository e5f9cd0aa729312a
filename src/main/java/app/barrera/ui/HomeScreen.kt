/*
 * Renders the home screen of a call-filtering app: a card showing whether filtering is available
 * and authorized, three counters from a StatisticsSnapshot, buttons for rules and activity, and a
 * preview of a few recent call decisions. HomeScreen keeps no state of its own. Every value
 * arrives as a parameter and every user action goes out through a callback, so the caller owns
 * protection status, statistics and navigation. Each private composable draws one section inside
 * the LazyColumn items. ProtectionStatusCard chooses its wording from the available and active
 * pair, and RecentActivityPreview shows a placeholder card when there are no events.
 */
package app.barrera.ui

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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.barrera.application.StatisticsSnapshot
import app.barrera.domain.CallDecision

/**
 * The bottom bar always marks HOME as current. The card changes only when the caller passes new
 * protectionAvailable or protectionActive values, for example after onRequestProtection finishes.
 */
@Composable
fun HomeScreen(
    statistics: StatisticsSnapshot,
    protectionAvailable: Boolean,
    protectionActive: Boolean,
    activeRuleCount: Int,
    onRequestProtection: () -> Unit,
    onOpenRules: () -> Unit,
    onOpenActivity: () -> Unit,
    onDestinationSelected: (AppDestination) -> Unit,
    modifier: Modifier = Modifier
) {
    // innerPadding carries the bottom bar's height. Applying it to the list keeps the last items
    // from sliding under the navigation bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            BarreraBottomNavigation(
                currentDestination = AppDestination.HOME,
                onDestinationSelected = onDestinationSelected
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // This 2dp item also gets the 18dp list gap after it. The status card therefore starts
            // 20 + 2 + 18 = 40dp below the list's top edge.
            item {
                Spacer(Modifier.height(2.dp))
            }

            item {
                ProtectionStatusCard(
                    available = protectionAvailable,
                    active = protectionActive,
                    activeRuleCount = activeRuleCount,
                    onRequestProtection = onRequestProtection
                )
            }

            item {
                Text(
                    text = "Resumen",
                    style = MaterialTheme.typography.titleLarge
                )

                Spacer(Modifier.height(10.dp))

                // Each of the three cards has weight(1f), so they split the row equally after the
                // two 8dp gaps. On a 360dp screen, minus 32dp of horizontal padding, each card
                // gets (328 - 16) / 3 = 104dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    HomeMetricCard(
                        title = "Evaluadas",
                        value = statistics.totalEvaluated,
                        modifier = Modifier.weight(1f)
                    )

                    HomeMetricCard(
                        title = "Bloqueadas",
                        value = statistics.totalBlocked,
                        modifier = Modifier.weight(1f)
                    )

                    HomeMetricCard(
                        title = "Permitidas",
                        value = statistics.totalAllowed,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            item {
                Button(
                    onClick = onOpenRules,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Gestionar reglas")
                }

                Spacer(Modifier.height(8.dp))

                OutlinedButton(
                    onClick = onOpenActivity,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Ver actividad completa")
                }
            }

            item {
                RecentActivityPreview(statistics = statistics)
            }
        }
    }
}

@Composable
private fun ProtectionStatusCard(
    available: Boolean,
    active: Boolean,
    activeRuleCount: Int,
    onRequestProtection: () -> Unit
) {
    // The colour depends only on active. An unavailable device and an available but unauthorized
    // one both get secondaryContainer.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (active) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            }
        )
    ) {
        Column(
            modifier = Modifier.padding(20.dp)
        ) {
            // !available is tested first, so "not available" wins even if active were passed as
            // true.
            Text(
                text = when {
                    !available -> "Filtrado no disponible"
                    active -> "Filtrado autorizado"
                    else -> "Filtrado sin autorizar"
                },
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.height(6.dp))

            Text(
                text = when {
                    !available -> {
                        "Este dispositivo no ofrece el rol de filtrado de llamadas. Barrera no puede filtrar llamadas aquí."
                    }

                    active -> {
                        "Android autorizó a Barrera como filtro de llamadas. Su funcionamiento también depende de la configuración del teléfono."
                    }

                    else -> {
                        "Autoriza a Barrera para que Android pueda entregarle llamadas para evaluar."
                    }
                },
                style = MaterialTheme.typography.bodyMedium
            )

            // The rule count is shown only while active. Exactly 1 uses the singular form, and
            // every other value, including 0, uses the plural "reglas activas".
            if (active) {
                Spacer(Modifier.height(10.dp))

                Text(
                    text = if (activeRuleCount == 1) "1 regla activa" else "$activeRuleCount reglas activas",
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // The authorize button appears only when the role exists and is not yet granted.
            // Neither an unavailable device nor an already active one ever offers it.
            if (available && !active) {
                Spacer(Modifier.height(12.dp))

                Button(
                    onClick = onRequestProtection
                ) {
                    Text("Autorizar filtrado")
                }
            }
        }
    }
}

/**
 * The value is printed with toString and no grouping, so large counts may widen the text. The
 * caller's modifier supplies the row weight.
 */
@Composable
private fun HomeMetricCard(
    title: String,
    value: Int,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = value.toString(),
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.height(2.dp))

            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Emits its title, spacer and content straight into the calling LazyColumn item, with no wrapping
 * container.
 */
@Composable
private fun RecentActivityPreview(
    statistics: StatisticsSnapshot
) {
    Text(
        text = "Actividad reciente",
        style = MaterialTheme.typography.titleLarge
    )

    Spacer(Modifier.height(10.dp))

    // take(3) keeps the first three events in the snapshot's list order. It returns fewer if the
    // list is shorter, and it never throws on an empty list.
    val latestEvents = statistics.recentEvents.take(3)

    if (latestEvents.isEmpty()) {
        Card(
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = "Todavía no hay actividad local registrada.",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Returning here skips the event Column, so an empty snapshot shows only the placeholder
        // card.
        return
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        latestEvents.forEach { event ->
            Card(
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // ifBlank replaces both empty and whitespace-only numbers with the placeholder
                    // text.
                    Text(
                        text = event.phoneNumber.ifBlank { "Número no disponible" },
                        style = MaterialTheme.typography.titleMedium
                    )

                    Text(
                        text = when (event.decision) {
                            CallDecision.BLOCK -> "Bloqueada"
                            CallDecision.ALLOW -> "Permitida"
                        },
                        color = when (event.decision) {
                            CallDecision.BLOCK -> MaterialTheme.colorScheme.error
                            CallDecision.ALLOW -> MaterialTheme.colorScheme.primary
                        },
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}
