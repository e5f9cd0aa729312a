/*
 * Checks how CallRuleEngine matches a caller number against rules. Numbers and patterns are
 * compared as digit strings. A Chilean number, with or without its plus, is cut down to its local
 * digits unless the pattern itself starts with a plus, while foreign numbers keep their country
 * code. The tests also check that disabled rules and inputs without digits never block, that every
 * enabled match is reported in list order, and which patterns RuleSafetyEvaluator treats as broad.
 */
package app.barrera.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRuleEngineTest {
    private val engine = CallRuleEngine()

    /**
     * Runs decide with a single rule whose id is "r".
     */
    private fun blocks(number: String, type: RuleMatchType, pattern: String, enabled: Boolean = true) =
        engine.decide(number, listOf(CallRule("r", type, pattern, enabled))) == CallDecision.BLOCK

    @Test
    fun eachMatchTypeComparesTheLocalNumberUnlessThePatternHasAPlus() {
        assertTrue(blocks("+56 9 1234 5678", RuleMatchType.EXACT, "912345678"))
        // Spaces in the pattern are ignored, so "9 12" is a prefix of the local digits 912345678.
        assertTrue(blocks("+56 9 1234 5678", RuleMatchType.STARTS_WITH, "9 12"))
        assertTrue(blocks("+56 9 1234 5678", RuleMatchType.ENDS_WITH, "5678"))
        assertTrue(blocks("+56 9 1234 5678", RuleMatchType.CONTAINS, "234"))
        // A pattern with a plus is compared against the full digits 56912345678.
        assertTrue(blocks("+56 9 1234 5678", RuleMatchType.STARTS_WITH, "+569"))
        // Without a plus, "56" is compared against the local digits 912345678, so it doesn't
        // match.
        assertFalse(blocks("+56 9 1234 5678", RuleMatchType.STARTS_WITH, "56"))
        // Chile's 11-digit form without the plus is read as the local number.
        assertTrue(blocks("56912345678", RuleMatchType.EXACT, "912345678"))
        // A foreign number keeps its full form, so a local pattern can't catch its tail digits.
        assertFalse(blocks("+34 912 345 678", RuleMatchType.STARTS_WITH, "912"))
    }

    @Test
    fun disabledRulesPatternsWithoutDigitsAndNumbersWithoutDigitsNeverBlock() {
        assertFalse(blocks("912345678", RuleMatchType.STARTS_WITH, "9", enabled = false))
        // "+ -" has no digits, so it blocks nothing, even as CONTAINS.
        assertFalse(blocks("912345678", RuleMatchType.CONTAINS, "+ -"))
        assertFalse(blocks("Privado", RuleMatchType.CONTAINS, "1"))
    }

    @Test
    fun everyEnabledMatchingRuleIsReportedInOrder() {
        val rules = listOf(
            CallRule("a", RuleMatchType.ENDS_WITH, "78"),
            CallRule("b", RuleMatchType.STARTS_WITH, "9", enabled = false),
            CallRule("c", RuleMatchType.CONTAINS, "1234"),
        )

        // b is disabled and skipped; a and c are reported in the order they appear in the list.
        assertEquals(listOf("a", "c"), engine.evaluate("912345678", rules).matchedRules.map { it.id })
    }

    @Test
    fun onlyNonExactPatternsWithOneOrTwoDigitsAreBroad() {
        val evaluator = RuleSafetyEvaluator()

        // "+5 6" has two digits under CONTAINS, so it is broad. An EXACT pattern isn't broad even
        // with a single digit.
        assertTrue(evaluator.evaluate(RuleMatchType.CONTAINS, "+5 6").isBroad)
        assertFalse(evaluator.evaluate(RuleMatchType.STARTS_WITH, "912").isBroad)
        assertFalse(evaluator.evaluate(RuleMatchType.EXACT, "9").isBroad)
    }
}
