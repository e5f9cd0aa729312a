/*
 * Checks how IncomingCallEvaluator combines manual rules, the international-call setting and a
 * trusted-number check into one decision with reasons. A shared fake RuleRepository can switch
 * from returning its stored list to throwing an IOException. The evaluator helper wires in a fixed
 * settings provider and a trust lambda. The tests show that block reasons add up, that trust beats
 * every block reason and clears matched rules, and that failures in reading rules or checking
 * trust never escape as exceptions.
 */
package app.barrera.application

import app.barrera.domain.CallAllowReason
import app.barrera.domain.CallBlockReason
import app.barrera.domain.CallDecision
import app.barrera.domain.CallRule
import app.barrera.domain.ProtectionSettings
import app.barrera.domain.RuleMatchType
import app.barrera.domain.RuleRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException

class IncomingCallEvaluatorTest {
    private val foreignNumber = "+34 912 345 678"
    private val rules = object : RuleRepository {
        // The single CONTAINS "345" rule matches both the foreign number and the local "912345678"
        // used later.
        var stored = listOf(CallRule("r", RuleMatchType.CONTAINS, "345"))
        var failing = false
        // Setting failing makes getAll throw, which stands for a rule store that can't be read.
        override fun getAll(): List<CallRule> = if (failing) throw IOException("unreadable") else stored
        override fun upsert(rule: CallRule) = Unit
        override fun delete(id: String) = Unit
    }

    /**
     * By default international calls are blocked and no number is trusted.
     */
    private fun evaluator(
        blockInternational: Boolean = true,
        trusted: (String) -> Boolean = { false },
    ) = IncomingCallEvaluator(
        repository = rules,
        protectionSettingsProvider = { ProtectionSettings(blockInternationalCalls = blockInternational) },
        trustedNumberChecker = trusted,
    )

    @Test
    fun ruleAndInternationalReasonsAddUpAndTrustOverridesBoth() {
        val blocked = evaluator().evaluateDetailed(foreignNumber)
        assertEquals(CallDecision.BLOCK, blocked.decision)
        assertEquals(setOf(CallBlockReason.MANUAL_RULE, CallBlockReason.INTERNATIONAL), blocked.blockReasons)

        val trusted = evaluator(trusted = { it == foreignNumber }).evaluateDetailed(foreignNumber)
        assertEquals(CallDecision.ALLOW, trusted.decision)
        assertEquals(setOf(CallAllowReason.TRUSTED_EXCEPTION), trusted.allowReasons)
        assertEquals(emptyList<CallRule>(), trusted.matchedRules)
    }

    @Test
    fun unreadableRulesAllowButTheInternationalSettingStillBlocks() {
        // JUnit builds a new test instance for each method, so this flag doesn't carry over to
        // other tests.
        rules.failing = true

        assertEquals(CallDecision.ALLOW, evaluator(blockInternational = false).evaluate(foreignNumber))
        // Even with no readable rules, the international setting alone yields BLOCK with only the
        // INTERNATIONAL reason.
        val result = evaluator().evaluateDetailed(foreignNumber)
        assertEquals(CallDecision.BLOCK, result.decision)
        assertEquals(setOf(CallBlockReason.INTERNATIONAL), result.blockReasons)
    }

    @Test
    fun aFailingTrustCheckFallsThroughToTheRules() {
        // The trust check throws, so only the rules decide: "912345678" contains "345", so
        // MANUAL_RULE blocks it.
        val result = evaluator(blockInternational = false, trusted = { throw IOException("unreadable") })
            .evaluateDetailed("912345678")

        assertEquals(CallDecision.BLOCK, result.decision)
        assertEquals(setOf(CallBlockReason.MANUAL_RULE), result.blockReasons)
    }
}
