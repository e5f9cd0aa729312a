package app.barrera.application

import app.barrera.domain.RuleMatchType

/**
 * How often one rule, given by id, type and pattern, matched.
 */
data class RuleMatchCount(
    val ruleId: String,
    val matchType: RuleMatchType,
    val pattern: String,
    val count: Int,
)
