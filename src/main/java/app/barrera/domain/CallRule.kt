/*
 * A user rule: a pattern matched by type, active unless disabled.
 */
package app.barrera.domain

data class CallRule(
    val id: String,
    val matchType: RuleMatchType,
    val pattern: String,
    val enabled: Boolean = true,
)
