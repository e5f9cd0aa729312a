/*
 * Immutable record pairing a rule id with its match type and pattern.
 */
package app.barrera.domain

data class MatchedRuleSnapshot(
    val ruleId: String,
    val matchType: RuleMatchType,
    val pattern: String,
)
