/*
 * Hosts the app's single Compose screen tree and wires file-backed repositories in the app's
 * private files directory to the services that feed it. onCreate builds the repositories, loads
 * every piece of UI state through the refresh methods, then shows either onboarding or one of four
 * destinations chosen by a variable held in composition. UI callbacks call into a service or
 * repository and re-run the matching refresh only when that call succeeds, so the Compose state
 * fields stay in step with what is stored. The statistics and trusted-number services are rebuilt
 * from the protection settings each time those are applied, so refreshProtectionSettings must
 * create them before their refreshes can do anything.
 */
package app.barrera

import android.app.role.RoleManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.barrera.application.RuleService
import app.barrera.application.StatisticsService
import app.barrera.application.StatisticsSnapshot
import app.barrera.application.TrustedNumberService
import app.barrera.data.FileCallEventRepository
import app.barrera.data.FileOnboardingStateRepository
import app.barrera.data.FileProtectionSettingsRepository
import app.barrera.data.FileRuleRepository
import app.barrera.data.FileTrustedNumberRepository
import app.barrera.domain.CallEventRepository
import app.barrera.domain.CallRule
import app.barrera.domain.LocalCountry
import app.barrera.domain.MatchedRuleSnapshot
import app.barrera.domain.OnboardingStateRepository
import app.barrera.domain.PhoneNumberInterpreter
import app.barrera.domain.ProtectionSettings
import app.barrera.domain.ProtectionSettingsRepository
import app.barrera.ui.AppDestination
import app.barrera.ui.HomeScreen
import app.barrera.ui.onboarding.OnboardingScreen
import app.barrera.ui.rules.RulesScreen
import app.barrera.ui.settings.SettingsScreen
import app.barrera.ui.statistics.StatisticsScreen
import app.barrera.ui.theme.BarreraTheme
import java.io.File

class MainActivity : ComponentActivity() {
    private lateinit var ruleService: RuleService
    private lateinit var callEventRepository: CallEventRepository
    private lateinit var protectionSettingsRepository: ProtectionSettingsRepository
    /**
     * Assigned only inside applyProtectionSettings, never directly in onCreate, and replaced each
     * time settings are applied; statisticsService follows the same rule.
     */
    private lateinit var trustedNumberService: TrustedNumberService
    private lateinit var onboardingStateRepository: OnboardingStateRepository
    private lateinit var statisticsService: StatisticsService
    private lateinit var roleManager: RoleManager

    /**
     * Compose state: each assignment to these fields recomposes any screen reading them, so the
     * refresh methods update the UI just by writing here.
     */
    private var rules by mutableStateOf<List<CallRule>>(emptyList())
    /**
     * Starts as an all-zero snapshot so the Home and Activity screens have data to draw before the
     * first buildSnapshot succeeds, or if it never does.
     */
    private var statisticsSnapshot by mutableStateOf(
        StatisticsSnapshot(
            totalEvaluated = 0,
            totalBlocked = 0,
            totalAllowed = 0,
            blockedToday = 0,
            dailyBlocked = emptyList(),
            ruleMatches = emptyList(),
            recentEvents = emptyList()
        )
    )
    private var blockInternationalCalls by mutableStateOf(false)
    /**
     * Default only until refreshProtectionSettings reads the stored value.
     */
    private var localCountry by mutableStateOf(LocalCountry.CHILE)
    private var trustedNumbers by mutableStateOf<List<String>>(emptyList())
    private var onboardingCompleted by mutableStateOf(false)
    /**
     * Availability and holding are tracked apart because the role can exist on the device without
     * having been granted to this app.
     */
    private var callScreeningRoleAvailable by mutableStateOf(false)
    private var callScreeningRoleHeld by mutableStateOf(false)

    /**
     * Registered as a field initializer, since the Activity Result API needs registration before
     * the activity starts. The callback ignores the result code and simply re-reads the role
     * state, so a grant or a denial is picked up either way.
     */
    private val roleRequestLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        refreshProtectionStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each repository gets its own file inside filesDir; they are all built before any
        // refresh, because every refresh reads through them.
        val ruleRepository = FileRuleRepository(File(filesDir, RULES_FILE_NAME))
        ruleService = RuleService(ruleRepository)
        // Must be set before refreshProtectionSettings runs, since applyProtectionSettings passes
        // it into the new StatisticsService.
        callEventRepository = FileCallEventRepository(File(filesDir, CALL_EVENTS_FILE_NAME))
        protectionSettingsRepository = FileProtectionSettingsRepository(File(filesDir, PROTECTION_SETTINGS_FILE_NAME))
        onboardingStateRepository = FileOnboardingStateRepository(File(filesDir, ONBOARDING_STATE_FILE_NAME))
        onboardingCompleted = onboardingStateRepository.isCompleted()
        roleManager = getSystemService(RoleManager::class.java)
        refreshRules()
        // Order matters here: this call creates statisticsService and trustedNumberService, so the
        // two refreshes after it would return early if it ran later.
        refreshProtectionSettings()
        refreshStatistics()
        refreshTrustedNumbers()
        refreshProtectionStatus()

        enableEdgeToEdge()
        setContent {
            BarreraTheme {
                // Held in composition rather than in the activity, so it starts again at HOME
                // whenever the activity and its content are recreated.
                var currentDestination by remember { mutableStateOf(AppDestination.HOME) }
                // Entering ACTIVITY rebuilds the snapshot first, so that screen shows call events
                // recorded since the last refresh; every other destination just switches.
                val navigateTo = { destination: AppDestination ->
                    if (destination == AppDestination.ACTIVITY) {
                        refreshStatistics()
                    }
                    currentDestination = destination
                }

                // Until onboarding is saved as finished, the onboarding screen replaces all
                // navigation; hasRules tells it whether any rule exists yet.
                if (!onboardingCompleted) {
                    OnboardingScreen(
                        protectionAvailable = callScreeningRoleAvailable,
                        protectionActive = callScreeningRoleHeld,
                        hasRules = rules.isNotEmpty(),
                        onRequestProtection = { requestCallScreeningRole() },
                        onFinish = { completeOnboarding() }
                    )
                } else {
                    when (currentDestination) {
                        AppDestination.HOME -> {
                            // Only enabled rules count: with three rules, one of them disabled,
                            // Home receives 2.
                            val activeRuleCount = rules.count { it.enabled }
                            HomeScreen(
                                statistics = statisticsSnapshot,
                                protectionAvailable = callScreeningRoleAvailable,
                                protectionActive = callScreeningRoleHeld,
                                activeRuleCount = activeRuleCount,
                                onRequestProtection = { requestCallScreeningRole() },
                                onOpenRules = { navigateTo(AppDestination.RULES) },
                                onOpenActivity = { navigateTo(AppDestination.ACTIVITY) },
                                onDestinationSelected = navigateTo
                            )
                        }

                        AppDestination.RULES -> {
                            RulesScreen(
                                rules = rules,
                                callScreeningRoleAvailable = callScreeningRoleAvailable,
                                callScreeningRoleHeld = callScreeningRoleHeld,
                                onRequestCallScreeningRole = { requestCallScreeningRole() },
                                onViewActivity = { navigateTo(AppDestination.ACTIVITY) },
                                onOpenSettings = { navigateTo(AppDestination.SETTINGS) },
                                currentDestination = currentDestination,
                                onDestinationSelected = navigateTo,
                                onCreateRule = { matchType, pattern ->
                                    ruleService.createRule(matchType, pattern)
                                    refreshRules()
                                },
                                onUpdateRule = { id, matchType, pattern ->
                                    ruleService.updateRule(id, matchType, pattern)
                                    refreshRules()
                                },
                                onSetEnabled = { id, enabled ->
                                    ruleService.setEnabled(id, enabled)
                                    refreshRules()
                                },
                                onDeleteRule = { id ->
                                    ruleService.deleteRule(id)
                                    refreshRules()
                                }
                            )
                        }

                        AppDestination.ACTIVITY -> {
                            StatisticsScreen(
                                snapshot = statisticsSnapshot,
                                rules = rules,
                                trustedNumbers = trustedNumbers,
                                currentDestination = currentDestination,
                                onDestinationSelected = navigateTo,
                                onClearHistory = {
                                    clearStatisticsHistory()
                                },
                                onBlockNumber = { number ->
                                    blockNumberFromHistory(number)
                                },
                                onTrustNumber = { number ->
                                    trustNumberFromHistory(number)
                                },
                                onDisableRule = { rule ->
                                    disableMatchedRuleFromHistory(rule)
                                },
                                onViewRules = { navigateTo(AppDestination.RULES) }
                            )
                        }

                        // Back from settings goes to RULES, the screen whose onOpenSettings leads
                        // here.
                        AppDestination.SETTINGS -> {
                            SettingsScreen(
                                versionName = appVersionName(),
                                developerName = "Ejemplo Software",
                                blockInternationalCalls = blockInternationalCalls,
                                localCountry = localCountry,
                                trustedNumbers = trustedNumbers,
                                currentDestination = currentDestination,
                                onDestinationSelected = navigateTo,
                                onRemoveTrustedNumber = { number ->
                                    removeTrustedNumber(number)
                                },
                                onBlockInternationalCallsChange = { enabled ->
                                    updateBlockInternationalCalls(enabled)
                                },
                                onLocalCountryChange = { country ->
                                    updateLocalCountry(country)
                                },
                                onBack = { navigateTo(AppDestination.RULES) }
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        // Re-reads state each time the activity returns to the foreground, so a role granted in
        // system settings or data changed meanwhile is shown.
        super.onResume()
        // Each refresh runs only once its dependency has been set up.
        if (::roleManager.isInitialized) {
            refreshProtectionStatus()
        }
        if (::protectionSettingsRepository.isInitialized) {
            refreshProtectionSettings()
        }
        if (::statisticsService.isInitialized) {
            refreshStatistics()
        }
        if (::trustedNumberService.isInitialized) {
            refreshTrustedNumbers()
        }
    }

    private fun completeOnboarding() {
        if (!::onboardingStateRepository.isInitialized) {
            return
        }

        // The flag flips only when the write succeeds, so a failed save keeps the user on
        // onboarding instead of showing a finished state that the next launch would not read back
        // through isCompleted.
        val saved = runCatching {
            onboardingStateRepository.setCompleted(true)
        }.isSuccess

        if (saved) {
            onboardingCompleted = true
        }
    }

    private fun refreshRules() {
        rules = ruleService.listRules()
    }

    private fun refreshStatistics() {
        if (!::statisticsService.isInitialized) {
            return
        }

        // A failed build yields null and the previous snapshot stays on screen.
        val nextSnapshot = runCatching {
            statisticsService.buildSnapshot()
        }.getOrNull()

        if (nextSnapshot != null) {
            statisticsSnapshot = nextSnapshot
        }
    }

    private fun blockNumberFromHistory(phoneNumber: String) {
        // Rules are reloaded only when blockNumber completes without throwing.
        val saved = runCatching {
            ruleService.blockNumber(phoneNumber)
        }.isSuccess

        if (saved) {
            refreshRules()
        }
    }

    private fun trustNumberFromHistory(phoneNumber: String) {
        if (!::trustedNumberService.isInitialized) {
            return
        }

        val saved = runCatching {
            trustedNumberService.trustNumber(phoneNumber)
        }.isSuccess

        if (saved) {
            refreshTrustedNumbers()
        }
    }

    private fun refreshTrustedNumbers() {
        if (!::trustedNumberService.isInitialized) {
            return
        }

        // On failure the current list is kept rather than cleared.
        val nextTrustedNumbers = runCatching {
            trustedNumberService.listTrustedNumbers()
        }.getOrNull()

        if (nextTrustedNumbers != null) {
            trustedNumbers = nextTrustedNumbers
        }
    }

    private fun removeTrustedNumber(phoneNumber: String) {
        if (!::trustedNumberService.isInitialized) {
            return
        }

        val removed = runCatching {
            trustedNumberService.removeTrustedNumber(phoneNumber)
        }.isSuccess

        if (removed) {
            refreshTrustedNumbers()
        }
    }

    private fun disableMatchedRuleFromHistory(snapshot: MatchedRuleSnapshot) {
        // A thrown exception counts as false, as does a false result from the service; either way
        // the rule list is left as it is.
        val disabled = runCatching {
            ruleService.disableRuleIfMatchesSnapshot(snapshot)
        }.getOrDefault(false)

        if (disabled) {
            refreshRules()
        }
    }

    private fun clearStatisticsHistory() {
        if (!::callEventRepository.isInitialized) {
            return
        }

        val cleared = runCatching {
            // Statistics are rebuilt after clearing, so totals and recent events drop to whatever
            // the repository still holds.
            callEventRepository.clear()
        }.isSuccess

        if (cleared) {
            refreshStatistics()
        }
    }

    private fun refreshProtectionSettings() {
        if (!::protectionSettingsRepository.isInitialized) {
            return
        }

        // A read failure falls back to default ProtectionSettings, so the services are still
        // created and the other refreshes can run.
        val settings = runCatching {
            protectionSettingsRepository.get()
        }.getOrDefault(ProtectionSettings())
        applyProtectionSettings(settings)
    }

    /**
     * Besides copying the two settings into UI state, rebuilds both services around the chosen
     * local country, because the interpreter and the trusted-number service take the country only
     * when constructed. Callers refresh statistics and trusted numbers afterwards to see data
     * interpreted for that country.
     */
    private fun applyProtectionSettings(settings: ProtectionSettings) {
        blockInternationalCalls = settings.blockInternationalCalls
        localCountry = settings.localCountry
        val interpreter = PhoneNumberInterpreter(
            localCountry = settings.localCountry
        )
        statisticsService = StatisticsService(
            repository = callEventRepository,
            phoneNumberInterpreter = interpreter
        )
        trustedNumberService = TrustedNumberService(
            repository = FileTrustedNumberRepository(
                storageFile = File(filesDir, TRUSTED_NUMBERS_FILE_NAME)
            ),
            localCountry = settings.localCountry
        )
    }

    /**
     * Builds settings from the toggle plus the in-memory localCountry; UI state and services
     * change only after the save succeeds, and then both lists are rebuilt.
     */
    private fun updateBlockInternationalCalls(enabled: Boolean) {
        if (!::protectionSettingsRepository.isInitialized) {
            return
        }

        val settings = ProtectionSettings(
            blockInternationalCalls = enabled,
            localCountry = localCountry
        )
        val saved = runCatching {
            protectionSettingsRepository.save(settings)
        }.isSuccess

        if (saved) {
            applyProtectionSettings(settings)
            refreshStatistics()
            refreshTrustedNumbers()
        }
    }

    private fun updateLocalCountry(country: LocalCountry): Boolean {
        if (!::protectionSettingsRepository.isInitialized) {
            return false
        }

        // Reads the stored settings rather than in-memory state, so the copy below carries
        // blockInternationalCalls over from disk; a read failure returns false with nothing
        // changed.
        val settings = runCatching {
            protectionSettingsRepository.get()
        }.getOrElse {
            return false
        }

        // Picking the country already stored skips the write but still re-applies, syncing UI
        // state and services with disk; stored CHILE and chosen CHILE returns true with no save.
        if (country == settings.localCountry) {
            applyProtectionSettings(settings)
            return true
        }

        val nextSettings = settings.copy(
            localCountry = country
        )
        val saved = runCatching {
            protectionSettingsRepository.save(nextSettings)
        }.isSuccess

        if (!saved) {
            return false
        }

        applyProtectionSettings(nextSettings)

        // Refresh errors are swallowed here so the result reflects only whether the new settings
        // were saved.
        runCatching {
            refreshStatistics()
            refreshTrustedNumbers()
        }

        return true
    }

    private fun refreshProtectionStatus() {
        // isRoleHeld is asked only when the role exists on this device; otherwise held is set to
        // false.
        callScreeningRoleAvailable =
            roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
        callScreeningRoleHeld = if (callScreeningRoleAvailable) {
            roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        } else {
            false
        }
    }

    private fun requestCallScreeningRole() {
        // Re-reads the role state first so a grant made elsewhere is not requested again; nothing
        // is launched when the role is unavailable or already held.
        refreshProtectionStatus()
        if (!callScreeningRoleAvailable || callScreeningRoleHeld) {
            return
        }

        roleRequestLauncher.launch(
            roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        )
    }

    /**
     * versionName can be null; null and blank both end in the fixed fallback label.
     */
    private fun appVersionName(): String {
        return packageManager.getPackageInfo(packageName, 0)
            .versionName
            .orEmpty()
            .ifBlank { "Desconocida" }
    }

    /**
     * Changing any of these names points its repository at a different file, so data saved under
     * the old name would no longer be read.
     */
    private companion object {
        const val RULES_FILE_NAME = "rules.dat"
        const val CALL_EVENTS_FILE_NAME = "call_events.dat"
        const val PROTECTION_SETTINGS_FILE_NAME = "protection_settings.dat"
        const val TRUSTED_NUMBERS_FILE_NAME = "trusted_numbers.dat"
        const val ONBOARDING_STATE_FILE_NAME = "onboarding_state.dat"
    }
}
