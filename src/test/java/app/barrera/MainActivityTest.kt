/*
 * Robolectric tests that launch MainActivity and drive its Compose UI by visible text. Each test
 * seeds or checks state through the file repositories under filesDir, using the file names the
 * activity is expected to read at startup. ActivityScenario launches the activity, and the empty
 * compose rule attaches to whatever the activity shows. Tests that skip onboarding must complete
 * it before launching.
 */
package app.barrera

import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.barrera.application.CallEventRecorder
import app.barrera.application.TrustedNumberService
import app.barrera.data.FileCallEventRepository
import app.barrera.data.FileOnboardingStateRepository
import app.barrera.data.FileProtectionSettingsRepository
import app.barrera.data.FileTrustedNumberRepository
import app.barrera.domain.CallDecision
import app.barrera.domain.CallEvaluationResult
import app.barrera.domain.LocalCountry
import app.barrera.domain.ProtectionSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * A 1600dp-tall screen lets long lazy lists compose more rows up front, so rows are found without
 * scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MainActivityTest {
    /**
     * The empty rule sets no content itself; it finds the content of the activity that
     * ActivityScenario starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()

    private fun file(name: String) = File(context.filesDir, name)

    /**
     * Requiring isSelectable picks the bottom-bar item over plain buttons with the same text, such
     * as the "Ajustes" button on the rules screen.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    private fun completeOnboarding() = FileOnboardingStateRepository(file("onboarding_state.dat")).setCompleted(true)

    @Test
    fun onboardingShowsUntilCompletedThenHomeOpensOnEveryStart() {
        // The first launch has no onboarding file, so the setup screen must appear.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Configura Barrera").assertExists()

        compose.onNodeWithText("Continuar sin activar").performScrollTo().performClick()
        compose.onNodeWithText("Resumen").assertExists()
        // This checks the persisted flag directly, proving the click wrote it to disk and not only
        // to memory.
        assertTrue(FileOnboardingStateRepository(file("onboarding_state.dat")).isCompleted())
        scenario.close()

        // A second launch must read that file and go straight to Home.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Resumen").assertExists()
        compose.onNodeWithText("Configura Barrera").assertDoesNotExist()
    }

    @Test
    fun authorizeAsksAndroidForTheCallScreeningRole() {
        // The shadow RoleManager must report the role as available, or the activity has no role to
        // ask for.
        shadowOf(context.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText("Autorizar en Android").performScrollTo().performClick()

        // The shadow records the intent instead of starting the system role dialog, so the test
        // can inspect it.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)
            assertEquals(RoleManager.ROLE_CALL_SCREENING, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
        }
    }

    @Test
    fun homeShowsTotalsAndTheThreeLatestCalls() {
        completeOnboarding()
        var clock = 1_000L
        // The clock counts up 1000 to 1005, one per call, so call 0006 is the newest.
        val recorder = CallEventRecorder(FileCallEventRepository(file("call_events.dat")), { clock++ })
        listOf("+56 2 1111 0001", "+56 2 1111 0002", "+56 2 1111 0003", "+56 2 1111 0004").forEach { number ->
            recorder.recordSafely(number, CallEvaluationResult(CallDecision.BLOCK))
        }
        recorder.recordSafely("+56 2 1111 0005", CallEvaluationResult(CallDecision.ALLOW))
        recorder.recordSafely("+56 2 1111 0006", CallEvaluationResult(CallDecision.ALLOW))

        ActivityScenario.launch(MainActivity::class.java)

        // Expected totals: 6 evaluated, 4 blocked and 2 allowed. The assertions match only the
        // text, not which row holds it.
        listOf("6", "4", "2").forEach { compose.onNodeWithText(it).assertExists() }
        // Newest first: 0006, 0005 and 0004 show, and 0003, the fourth-newest, must not.
        listOf("0006", "0005", "0004").forEach { compose.onNodeWithText("+56 2 1111 $it").assertExists() }
        compose.onNodeWithText("+56 2 1111 0003").assertDoesNotExist()
    }

    @Test
    fun settingsSaveCountryAndInternationalBlockAndRemoveTrustedNumbers() {
        completeOnboarding()
        val trustedNumbers = FileTrustedNumberRepository(file("trusted_numbers.dat"))
        // Stored as entered; the test expects the screen to show it as +56912345678.
        TrustedNumberService(trustedNumbers).trustNumber("912345678")
        val settings = FileProtectionSettingsRepository(file("protection_settings.dat"))
        ActivityScenario.launch(MainActivity::class.java)
        tab("Ajustes").performClick()

        compose.onNodeWithText("País local").performClick()
        compose.onNodeWithText("Buscar país o código").performTextInput("peru")
        compose.onNodeWithText("Perú").performClick()
        // Only the country changes; every other field stays at its default.
        assertEquals(ProtectionSettings(localCountry = LocalCountry.fromRegionCode("PE")), settings.get())

        // A single toggleable node is assumed on this screen; a second switch would make onNode
        // fail.
        compose.onNode(isToggleable()).performClick()
        // Turning on the switch sets the first argument to true and keeps the chosen country.
        assertEquals(ProtectionSettings(true, LocalCountry.fromRegionCode("PE")), settings.get())

        compose.onNodeWithText("+56912345678").assertExists()
        compose.onNodeWithText("Quitar").performScrollTo().performClick()
        // Checks the file itself, not only the screen, so the removal reached disk.
        assertEquals(emptyList<String>(), trustedNumbers.getAll())
        compose.onNodeWithText("+56912345678").assertDoesNotExist()
    }

    @Test
    fun bottomBarReachesEachScreen() {
        completeOnboarding()
        ActivityScenario.launch(MainActivity::class.java)

        // With no rules file, the rules screen shows its empty-state card.
        tab("Reglas").performClick()
        compose.onNodeWithText("Aún no tienes reglas").assertExists()
        tab("Actividad").performClick()
        compose.onNodeWithText("Llamadas recientes").assertExists()
        tab("Ajustes").performClick()
        compose.onNodeWithText("PROTECCIÓN").assertExists()
        tab("Inicio").performClick()
        compose.onNodeWithText("Resumen").assertExists()
    }
}
