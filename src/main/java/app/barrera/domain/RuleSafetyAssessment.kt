/*
 * Result of RuleSafetyEvaluator, holding only whether a rule pattern counts as broad.
 */
package app.barrera.domain

data class RuleSafetyAssessment(
    val isBroad: Boolean,
)
