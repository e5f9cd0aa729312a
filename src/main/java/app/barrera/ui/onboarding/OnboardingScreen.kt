/*
 * Renders the first-run setup screen as a scrolling column of three numbered step cards, a note on
 * local storage and a finish button. The caller owns all state: the three flags choose the texts
 * and buttons, and the two callbacks report user actions back. The only state kept here is the
 * scroll position. The card helper lays out each step's title and description above an optional
 * slot, which only the first step fills.
 */
package app.barrera.ui.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OnboardingScreen(
    protectionAvailable: Boolean,
    protectionActive: Boolean,
    hasRules: Boolean,
    onRequestProtection: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Scaffold insets are applied before the 20dp margin, and verticalScroll comes last, so the
    // whole padded column scrolls when it is taller than the screen.
    Scaffold(modifier = modifier.fillMaxSize()) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(16.dp))
            Text("Configura Barrera", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "Controla qué grupos de números pueden llamarte mediante reglas que tú defines.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(24.dp))

            OnboardingCard(
                title = "1. Activa la protección",
                description = when {
                    !protectionAvailable -> "Este dispositivo no ofrece el rol de filtrado de llamadas. Barrera no puede filtrar llamadas aquí."
                    protectionActive -> "Android autorizó a Barrera como aplicación de filtrado de llamadas."
                    else -> "Android debe autorizar a Barrera como aplicación de filtrado. Puedes explorar y crear reglas antes de activarla, pero no se aplicarán hasta que la autorices."
                }
            ) {
                // The authorize button appears only when the role exists but is not yet granted.
                // It is hidden both on unsupported devices and once protection is active.
                if (protectionAvailable && !protectionActive) {
                    OutlinedButton(onRequestProtection, modifier = Modifier.fillMaxWidth()) { Text("Autorizar en Android") }
                }
            }
            Spacer(Modifier.height(12.dp))
            OnboardingCard(
                title = "2. Crea reglas precisas",
                description = "Puedes bloquear un número exacto o números que empiecen, terminen o contengan un patrón. Barrera te advertirá cuando una regla sea demasiado amplia."
            )
            Spacer(Modifier.height(12.dp))
            OnboardingCard(
                title = "3. Protege números importantes",
                description = "Los números de confianza siempre se permiten, incluso si coinciden con una regla de bloqueo o con el bloqueo internacional."
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Tus reglas y el historial de llamadas evaluadas por Barrera se guardan localmente en la aplicación.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(28.dp))
            Button(onFinish, modifier = Modifier.fillMaxWidth()) {
                Text(
                    when {
                        // Inactive protection takes priority over hasRules: active=false with
                        // hasRules=true still reads "Continuar sin activar". hasRules only chooses
                        // between the other two labels once protection is active.
                        !protectionActive -> "Continuar sin activar"
                        hasRules -> "Entrar a Barrera"
                        else -> "Abrir Barrera"
                    }
                )
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Full-width card with a titled description followed by the optional content slot, which defaults
 * to nothing for cards without actions.
 */
@Composable
private fun OnboardingCard(
    title: String,
    description: String,
    content: @Composable () -> Unit = {}
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // This spacer is emitted even when content is empty, so cards without a button end
            // with 12dp of extra space inside the card.
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}
