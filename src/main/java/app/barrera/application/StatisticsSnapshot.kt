/*
 * Holds one read of screening statistics: totals, per-day and per-rule breakdowns, recent events,
 * and recurring-call details keyed by event id, empty by default.
 */
package app.barrera.application

import app.barrera.domain.CallScreeningEvent

data class StatisticsSnapshot(
    val totalEvaluated: Int,
    val totalBlocked: Int,
    val totalAllowed: Int,
    val blockedToday: Int,
    val dailyBlocked: List<DailyBlockCount>,
    val ruleMatches: List<RuleMatchCount>,
    val recentEvents: List<CallScreeningEvent>,
    val recurringCallInfoByEventId: Map<String, RecurringCallInfo> = emptyMap()
)
