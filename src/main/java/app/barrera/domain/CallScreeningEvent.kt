/*
 * A recorded screening outcome: the caller number, its epoch-millisecond time, the decision,
 * snapshots of the matched rules, and the reasons.
 */
package app.barrera.domain

data class CallScreeningEvent(
    val id: String,
    val timestampEpochMillis: Long,
    val phoneNumber: String,
    val decision: CallDecision,
    val matchedRules: List<MatchedRuleSnapshot> = emptyList(),
    val blockReasons: Set<CallBlockReason> = emptySet(),
    val allowReasons: Set<CallAllowReason> = emptySet(),
)
