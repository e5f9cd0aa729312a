/*
 * Drives the rules screen of MainActivity end to end under Robolectric, with onboarding marked
 * complete on disk first. After each UI action the test reads rules.dat directly. It checks the
 * warning for a too-broad pattern and the disabled save button for an empty pattern. It then
 * creates a rule, edits it into an exact number, toggles it and deletes it.
 */
package app.barrera.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.barrera.MainActivity
import app.barrera.data.FileOnboardingStateRepository
import app.barrera.data.FileRuleRepository
import app.barrera.domain.CallRule
import app.barrera.domain.RuleMatchType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class RulesScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The application's files directory is the same one the activity's repositories use.
     */
    private val filesDir = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
    private val repository = FileRuleRepository(File(filesDir, "rules.dat"))

    @Test
    fun rulesAreCreatedEditedSwitchedAndDeleted() {
        // Completion is written before launch so the test lands on the main navigation.
        FileOnboardingStateRepository(File(filesDir, "onboarding_state.dat")).setCompleted(true)
        ActivityScenario.launch(MainActivity::class.java)
        // Adding isSelectable picks the navigation item rather than any other node with the same
        // text.
        compose.onNode(hasText("Reglas") and isSelectable()).performClick()
        compose.onNodeWithText("Aún no tienes reglas").assertExists()

        compose.onNodeWithText("+ Nueva regla").performClick()
        compose.onNodeWithText("Empieza con").performClick()
        // A single digit under STARTS_WITH counts as too broad, so the warning shows.
        compose.onNodeWithText("Patrón").performTextInput("9")
        compose.onNodeWithText("Regla demasiado amplia", substring = true).assertExists()
        compose.onNodeWithText("Patrón").performTextClearance()
        // With an empty pattern the save button is disabled, so the click writes nothing.
        compose.onNodeWithText("Guardar").assertIsNotEnabled().performClick()
        assertEquals(emptyList<CallRule>(), repository.getAll())

        compose.onNodeWithText("Patrón").performTextInput("9123")
        compose.onNodeWithText("Guardar").performClick()
        val created = repository.getAll().single()
        // The rule is saved with the STARTS_WITH type chosen earlier and starts enabled.
        assertEquals(CallRule(created.id, RuleMatchType.STARTS_WITH, "9123", enabled = true), created)
        compose.onNodeWithText("9123").assertExists()

        compose.onNodeWithText("Editar").performClick()
        compose.onNodeWithText("Patrón").performTextClearance()
        compose.onNodeWithText("Patrón").performTextInput("+56 2 2345 6789")
        compose.onNodeWithText("Número exacto").performClick()
        compose.onNodeWithText("Guardar").performClick()
        // The edit keeps the same id and stores the pattern as typed, spaces and plus included.
        assertEquals(listOf(created.copy(matchType = RuleMatchType.EXACT, pattern = "+56 2 2345 6789")), repository.getAll())

        // onNode needs exactly one match, and with one rule the only toggleable node is its
        // switch.
        compose.onNode(isToggleable()).performClick()
        assertEquals(false, repository.getAll().single().enabled)

        compose.onNodeWithText("Eliminar").performClick()
        assertEquals(emptyList<CallRule>(), repository.getAll())
        // Deleting the last rule brings back the empty-state text.
        compose.onNodeWithText("Aún no tienes reglas").assertExists()
    }
}
