/*
 * Pairs a screening decision with the matched rules and reasons, all defaulting to empty.
 */
package app.barrera.domain

data class CallEvaluationResult(
    val decision: CallDecision,
    val matchedRules: List<CallRule> = emptyList(),
    val blockReasons: Set<CallBlockReason> = emptySet(),
    val allowReasons: Set<CallAllowReason> = emptySet(),
)
