/*
 * Flags non-exact rules whose pattern has one or two digits as broad, so "9" or "12" is broad
 * while exact rules and patterns with zero or three or more digits are not.
 */
package app.barrera.domain

class RuleSafetyEvaluator {
    fun evaluate(matchType: RuleMatchType, pattern: String): RuleSafetyAssessment {
        if (matchType == RuleMatchType.EXACT) return RuleSafetyAssessment(false)

        return RuleSafetyAssessment(isBroad = pattern.count(Char::isDigit) in 1..2)
    }
}
