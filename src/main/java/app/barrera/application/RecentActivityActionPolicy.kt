/*
 * Decides which quick actions a recent-activity entry may offer: trusting a blocked number or
 * blocking an allowed one. Numbers are compared in a canonical form, the normalized value for
 * international numbers and the local match value otherwise, so two spellings of the same number
 * compare equal.
 */
package app.barrera.application

import app.barrera.domain.CallDecision
import app.barrera.domain.CallRule
import app.barrera.domain.CallRuleEngine
import app.barrera.domain.CallScreeningEvent
import app.barrera.domain.PhoneNumberInterpreter
import app.barrera.domain.PhoneNumberOrigin
import app.barrera.domain.RuleMatchType

class RecentActivityActionPolicy(
    private val ruleEngine: CallRuleEngine = CallRuleEngine(),
    private val phoneNumberInterpreter: PhoneNumberInterpreter = PhoneNumberInterpreter(),
) {
    fun canTrustNumber(
        event: CallScreeningEvent,
        trustedNumbers: List<String>,
    ): Boolean {
        // Only blocked events whose number has at least one digit and is not already trusted
        // qualify.
        return event.decision == CallDecision.BLOCK &&
            event.phoneNumber.any { it.isDigit() } &&
            !isCurrentlyTrusted(event.phoneNumber, trustedNumbers)
    }

    fun canBlockNumber(
        event: CallScreeningEvent,
        rules: List<CallRule>,
        trustedNumbers: List<String> = emptyList(),
    ): Boolean {
        if (event.decision != CallDecision.ALLOW || !event.phoneNumber.any { it.isDigit() }) {
            return false
        }
        if (isCurrentlyTrusted(event.phoneNumber, trustedNumbers)) return false
        return !hasEnabledExactBlockingRule(event.phoneNumber, rules)
    }

    private fun isCurrentlyTrusted(
        phoneNumber: String,
        trustedNumbers: List<String>,
    ): Boolean {
        val canonical = canonicalPhoneNumber(phoneNumber) ?: return false
        return trustedNumbers.any { trusted -> canonicalPhoneNumber(trusted) == canonical }
    }

    private fun hasEnabledExactBlockingRule(
        phoneNumber: String,
        rules: List<CallRule>,
    ): Boolean {
        // Only enabled EXACT rules count, so a number caught solely by a rule of another match
        // type can still be offered its own exact block rule.
        val exactEnabledRules = rules.filter { rule ->
            rule.enabled && rule.matchType == RuleMatchType.EXACT
        }
        return ruleEngine.decide(phoneNumber, exactEnabledRules) == CallDecision.BLOCK
    }

    private fun canonicalPhoneNumber(value: String): String? {
        val interpretation = phoneNumberInterpreter.interpret(value)
        // Returns null for a number without digits, which makes isCurrentlyTrusted false instead
        // of matching other digitless entries.
        if (!interpretation.normalized.any { it.isDigit() }) return null
        return when (interpretation.origin) {
            PhoneNumberOrigin.INTERNATIONAL -> interpretation.normalized
            PhoneNumberOrigin.LOCAL,
            PhoneNumberOrigin.UNKNOWN,
            -> interpretation.localMatchValue
        }
    }
}
