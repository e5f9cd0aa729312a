/*
 * Runs BarreraCallScreeningService under Robolectric with real file repositories in the service's
 * files directory. The rules, trusted numbers and settings that the tests write are therefore what
 * the service reads. Each test passes a built Call.Details to onScreenCall and reads back the
 * CallResponse that Robolectric captured. It then checks the event log the service appended to.
 * The tests cover silent rejection on a rule match, trust beating a rule, the international-call
 * setting, and outgoing calls.
 */
package app.barrera.telephony

import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import app.barrera.application.RuleService
import app.barrera.application.TrustedNumberService
import app.barrera.data.FileCallEventRepository
import app.barrera.data.FileProtectionSettingsRepository
import app.barrera.data.FileRuleRepository
import app.barrera.data.FileTrustedNumberRepository
import app.barrera.domain.CallAllowReason
import app.barrera.domain.CallBlockReason
import app.barrera.domain.CallDecision
import app.barrera.domain.MatchedRuleSnapshot
import app.barrera.domain.ProtectionSettings
import app.barrera.domain.RuleMatchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BarreraCallScreeningServiceTest {
    private val service = Robolectric.setupService(BarreraCallScreeningService::class.java)
    /**
     * This points at the same file the service appends its screening events to.
     */
    private val events = FileCallEventRepository(File(service.filesDir, "call_events.dat"))
    private val ruleService = RuleService(FileRuleRepository(File(service.filesDir, "rules.dat")))

    private fun screen(number: String, direction: Int = Call.Details.DIRECTION_INCOMING): CallResponse? {
        service.onScreenCall(callDetails(number, direction))
        // The result is null when the service never responded to the call.
        return shadowOf(service).lastRespondToCallInput.orElse(null)?.callResponse
    }

    @Test
    fun matchingCallIsRejectedSilentlyAndRecorded() {
        val rule = ruleService.createRule(RuleMatchType.STARTS_WITH, "600")

        // The local digits 6001234567 start with 600, so the rule matches.
        val response = screen("+56 600 123 4567")!!

        // A blocked call is disallowed and rejected, and no notification is shown.
        assertTrue(response.disallowCall && response.rejectCall && response.skipNotification)
        val event = events.getAll().single()
        assertEquals(CallDecision.BLOCK, event.decision)
        assertEquals(setOf(CallBlockReason.MANUAL_RULE), event.blockReasons)
        // The event keeps a snapshot of the rule's id, type and pattern as they were when it
        // matched.
        assertEquals(listOf(MatchedRuleSnapshot(rule.id, RuleMatchType.STARTS_WITH, "600")), event.matchedRules)
    }

    @Test
    fun trustedNumberIsAllowedThoughARuleMatches() {
        ruleService.createRule(RuleMatchType.STARTS_WITH, "600")
        // "600 123 4567" has no plus and is stored as a Chilean number, so it equals the incoming
        // +56 call.
        TrustedNumberService(FileTrustedNumberRepository(File(service.filesDir, "trusted_numbers.dat")))
            .trustNumber("600 123 4567")

        val response = screen("+56 600 123 4567")!!

        assertEquals(false, response.disallowCall)
        assertEquals(setOf(CallAllowReason.TRUSTED_EXCEPTION), events.getAll().single().allowReasons)
    }

    @Test
    fun internationalCallIsBlockedOnlyWhenTheSettingIsOn() {
        // The setting is off until it is saved, so the foreign call is allowed.
        assertEquals(false, screen("+34 912 345 678")!!.disallowCall)

        FileProtectionSettingsRepository(File(service.filesDir, "protection_settings.dat"))
            .save(ProtectionSettings(blockInternationalCalls = true))

        assertTrue(screen("+34 912 345 678")!!.disallowCall)
        assertEquals(setOf(CallBlockReason.INTERNATIONAL), events.getAll().last().blockReasons)
        // A +56 number isn't international, so it is still allowed with the setting on.
        assertEquals(false, screen("+56 2 2345 6789")!!.disallowCall)
    }

    @Test
    fun outgoingCallGetsNoAnswer() {
        ruleService.createRule(RuleMatchType.CONTAINS, "600")

        // An outgoing call gets no response at all and leaves no event in the log.
        assertNull(screen("600 123 4567", Call.Details.DIRECTION_OUTGOING))
        assertEquals(emptyList<Any>(), events.getAll())
    }
}
