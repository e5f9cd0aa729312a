/*
 * Checks when RecentActivityActionPolicy offers to block or trust the number of a logged call.
 * Blocking is offered only for allowed calls whose number has digits and is covered by neither an
 * enabled EXACT rule nor a trusted number. Trusting is offered only for blocked calls whose number
 * isn't already trusted. Both checks compare numbers after normalising their format.
 */
package app.barrera.application

import app.barrera.domain.CallDecision
import app.barrera.domain.CallRule
import app.barrera.domain.CallScreeningEvent
import app.barrera.domain.RuleMatchType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecentActivityActionPolicyTest {
    private val policy = RecentActivityActionPolicy()

    private fun event(number: String, decision: CallDecision) = CallScreeningEvent("e", 0L, number, decision)

    @Test
    fun blockingIsOfferedForAllowedCallsNotAlreadyCaughtByAnEnabledExactRule() {
        val allowed = event("+56 9 1234 5678", CallDecision.ALLOW)
        val exact = CallRule("x", RuleMatchType.EXACT, "912345678")

        // A STARTS_WITH rule that matches doesn't count as already blocking; only an EXACT rule
        // does.
        assertTrue(policy.canBlockNumber(allowed, listOf(CallRule("p", RuleMatchType.STARTS_WITH, "9"))))
        // "912345678" equals the local digits of "+56 9 1234 5678", so the exact rule already
        // covers the call.
        assertFalse(policy.canBlockNumber(allowed, listOf(exact)))
        assertTrue(policy.canBlockNumber(allowed, listOf(exact.copy(enabled = false))))
        assertFalse(policy.canBlockNumber(allowed, emptyList(), trustedNumbers = listOf("+56912345678")))
        assertFalse(policy.canBlockNumber(event("+56 9 1234 5678", CallDecision.BLOCK), emptyList()))
        assertFalse(policy.canBlockNumber(event("Privado", CallDecision.ALLOW), emptyList()))
    }

    @Test
    fun trustingIsOfferedForBlockedCallsNotTrustedInAnyFormat() {
        val blocked = event("912345678", CallDecision.BLOCK)

        // "912345678" has no plus and reads as a Chilean number, so "+34912345678" is a different
        // number and trusting is still offered.
        assertTrue(policy.canTrustNumber(blocked, listOf("+34912345678")))
        // "+56 9 1234 5678" normalises to the same number as "912345678", so the number is already
        // trusted.
        assertFalse(policy.canTrustNumber(blocked, listOf("+56 9 1234 5678")))
        assertFalse(policy.canTrustNumber(event("912345678", CallDecision.ALLOW), emptyList()))
    }
}
