/*
 * Lists the four comparison modes a rule pattern may use.
 */
package app.barrera.domain

enum class RuleMatchType { EXACT, STARTS_WITH, ENDS_WITH, CONTAINS }
