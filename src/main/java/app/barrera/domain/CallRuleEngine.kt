/*
 * Decides whether to block an incoming number by checking it against the enabled rules. The number
 * is interpreted once. Then each enabled rule's pattern is normalized and compared with either the
 * full normalized number or its local form. Any match blocks the call, while no match, or a number
 * without digits, allows it.
 */
package app.barrera.domain

class CallRuleEngine(
    private val phoneNumberNormalizer: PhoneNumberNormalizer = PhoneNumberNormalizer(),
    private val phoneNumberInterpreter: PhoneNumberInterpreter =
        PhoneNumberInterpreter(phoneNumberNormalizer),
) {
    fun decide(
        incomingNumber: String,
        rules: List<CallRule>,
    ): CallDecision = evaluate(incomingNumber, rules).decision

    fun evaluate(
        incomingNumber: String,
        rules: List<CallRule>,
    ): CallEvaluationResult {
        val interpretedNumber = phoneNumberInterpreter.interpret(incomingNumber)
        // A number with no digits, such as an empty string, is allowed without consulting any
        // rule.
        if (!interpretedNumber.normalized.any { it.isDigit() }) {
            return CallEvaluationResult(decision = CallDecision.ALLOW)
        }

        val matchedRules =
            rules
                .asSequence()
                .filter { it.enabled }
                .filter { rule -> matches(interpretedNumber, rule) }
                .toList()

        // Every matching rule is collected, not just the first, so the result lists all of them.
        return if (matchedRules.isNotEmpty()) {
            CallEvaluationResult(
                decision = CallDecision.BLOCK,
                matchedRules = matchedRules,
            )
        } else {
            CallEvaluationResult(decision = CallDecision.ALLOW)
        }
    }

    private fun matches(
        interpretedNumber: InterpretedPhoneNumber,
        rule: CallRule,
    ): Boolean {
        val pattern = phoneNumberNormalizer.normalize(rule.pattern)
        // Patterns without any digits are skipped, so they can never block a call.
        if (!pattern.any { it.isDigit() }) {
            return false
        }

        // Patterns with a leading "+" are compared against the full normalized number
        val candidate = if (pattern.startsWith("+")) {
            interpretedNumber.normalized
        } else {
            interpretedNumber.localMatchValue
        }

        return when (rule.matchType) {
            RuleMatchType.EXACT -> candidate == pattern
            RuleMatchType.STARTS_WITH -> candidate.startsWith(pattern)
            RuleMatchType.ENDS_WITH -> candidate.endsWith(pattern)
            RuleMatchType.CONTAINS -> candidate.contains(pattern)
        }
    }
}
