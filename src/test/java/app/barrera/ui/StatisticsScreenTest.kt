/*
 * Screens two real calls through BarreraCallScreeningService, then drives the activity tab of
 * MainActivity and checks each action against the files it writes. One call matches a STARTS_WITH
 * "9" rule and is blocked; the other is allowed. The test blocks the allowed call's number, then
 * uses the trust and disable-rule actions on the blocked call. Finally it clears the history.
 */
package app.barrera.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.barrera.MainActivity
import app.barrera.application.RuleService
import app.barrera.data.FileCallEventRepository
import app.barrera.data.FileOnboardingStateRepository
import app.barrera.data.FileRuleRepository
import app.barrera.data.FileTrustedNumberRepository
import app.barrera.domain.RuleMatchType
import app.barrera.telephony.BarreraCallScreeningService
import app.barrera.telephony.callDetails
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class StatisticsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val filesDir = ApplicationProvider.getApplicationContext<Application>().filesDir
    private val rules = FileRuleRepository(File(filesDir, "rules.dat"))

    @Test
    fun screenedCallsAreListedWithTheirActions() {
        FileOnboardingStateRepository(File(filesDir, "onboarding_state.dat")).setCompleted(true)
        val nines = RuleService(rules).createRule(RuleMatchType.STARTS_WITH, "9")
        val service = Robolectric.setupService(BarreraCallScreeningService::class.java)
        // The local digits 987654321 start with 9, so this call is blocked; the next call's digits
        // 223456789 don't, so it is allowed.
        service.onScreenCall(callDetails("+56 9 8765 4321"))
        service.onScreenCall(callDetails("+56 2 2345 6789"))
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNode(hasText("Actividad") and isSelectable()).performClick()
        // The blocked event shows its reason and the rule it matched.
        compose.onNodeWithText("Motivo: regla de bloqueo").assertExists()
        compose.onNodeWithText("Regla: Empieza con 9").assertExists()

        // Only the allowed call offers this button, so the click applies to "+56 2 2345 6789".
        compose.onNodeWithText("Bloquear este número").performClick()
        val blocked = rules.getAll().single { it.id != nines.id }
        // The new exact rule stores the local digits of the +56 number, without a country prefix.
        assertEquals(RuleMatchType.EXACT to "223456789", blocked.matchType to blocked.pattern)
        // Once an enabled exact rule covers the number, the button is no longer offered.
        compose.onNodeWithText("Bloquear este número").assertDoesNotExist()

        compose.onNodeWithText("Permitir siempre este número").performClick()
        // The trusted entry is stored with its +56 prefix and no spaces.
        assertEquals(listOf("+56987654321"), FileTrustedNumberRepository(File(filesDir, "trusted_numbers.dat")).getAll())

        compose.onNodeWithText("Desactivar regla").performClick()
        compose.onNodeWithText("¿Desactivar esta regla?").assertExists()
        // Disabling needs confirmation in a dialog before the rule changes.
        compose.onNodeWithText("Desactivar").performClick()
        assertEquals(nines.copy(enabled = false), rules.getAll().first { it.id == nines.id })

        compose.onNodeWithText("Borrar historial").performClick()
        compose.onNodeWithText("Borrar").performClick()
        compose.onNodeWithText("Todavía no hay llamadas registradas por Barrera.").assertExists()
        // Clearing the history leaves the file empty, at zero bytes.
        assertEquals(0L, File(filesDir, "call_events.dat").length())
        assertEquals(emptyList<Any>(), FileCallEventRepository(File(filesDir, "call_events.dat")).getAll())
    }
}
