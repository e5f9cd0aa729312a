/*
 * Builds a statistics snapshot of call-screening outcomes from every stored event. buildSnapshot
 * loads all events once and filters the blocked ones, which feed both the per-day block counts and
 * the per-rule match counts. It also takes the newest events and tags those whose number was seen
 * often in a recent window. Each event's calendar day and "today" both come from the injected
 * Clock and its zone, so the daily buckets depend on that zone. Numbers are grouped by a key built
 * from the interpreter's result, not by their raw text.
 */
package app.barrera.application

import app.barrera.domain.CallDecision
import app.barrera.domain.CallEventRepository
import app.barrera.domain.CallScreeningEvent
import app.barrera.domain.PhoneNumberInterpreter
import app.barrera.domain.PhoneNumberOrigin
import app.barrera.domain.RuleMatchType
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class StatisticsService(
    private val repository: CallEventRepository,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val phoneNumberInterpreter: PhoneNumberInterpreter = PhoneNumberInterpreter()
) {
    fun buildSnapshot(
        days: Int = DEFAULT_DAYS,
        recentLimit: Int = DEFAULT_RECENT_LIMIT
    ): StatisticsSnapshot {
        // Bad arguments throw IllegalArgumentException before the repository is read.
        require(days > 0) { "days must be greater than zero." }
        // A recentLimit of zero gives an empty recent list and so an empty recurring map.
        require(recentLimit >= 0) { "recentLimit must not be negative." }

        val events = repository.getAll()
        val zoneId = clock.zone
        val today = LocalDate.now(clock)
        val blockedEvents = events.filter { event -> event.decision == CallDecision.BLOCK }
        val dailyBlockCounts = buildDailyBlocked(blockedEvents, today, days, zoneId)
        val ruleMatchCounts = buildRuleMatches(blockedEvents)
        val recentEvents = events.sortedByDescending { it.timestampEpochMillis }.take(recentLimit)
        // Counts come from all events, but only the selected recent events receive entries.
        val recurringCallInfoByEventId = buildRecurringCallInfoByEventId(events, recentEvents, today, zoneId)

        // The daily list always ends with today and has at least one entry since days > 0, so
        // blockedToday is its last count.
        return StatisticsSnapshot(
            totalEvaluated = events.size,
            totalBlocked = blockedEvents.size,
            totalAllowed = events.count { it.decision == CallDecision.ALLOW },
            blockedToday = dailyBlockCounts.lastOrNull()?.blockedCount ?: 0,
            dailyBlocked = dailyBlockCounts,
            ruleMatches = ruleMatchCounts,
            recentEvents = recentEvents,
            recurringCallInfoByEventId = recurringCallInfoByEventId
        )
    }

    private fun buildRecurringCallInfoByEventId(
        events: List<CallScreeningEvent>,
        recentEvents: List<CallScreeningEvent>,
        today: LocalDate,
        zoneId: ZoneId
    ): Map<String, RecurringCallInfo> {
        // The window includes today, so with today the 10th it spans the 4th through the 10th.
        val startDate = today.minusDays((RECURRING_WINDOW_DAYS - 1).toLong())
        // Every decision counts here, allowed or blocked, and numbers without digits are left out.
        val recentCountsByNumber = events.asSequence()
            .filter { event ->
                val eventDate = eventDate(event.timestampEpochMillis, zoneId)
                eventDate in startDate..today
            }
            .mapNotNull { event -> canonicalPhoneNumber(event.phoneNumber) }
            .groupingBy { it }
            .eachCount()
            .filterValues { count -> count >= MIN_RECURRING_CALL_COUNT }

        // Recent events dated outside the window, or whose number fell below the threshold, are
        // absent from the map, not mapped to zero.
        return recentEvents.asSequence()
            .filter { event ->
                val eventDate = eventDate(event.timestampEpochMillis, zoneId)
                eventDate in startDate..today
            }
            .mapNotNull { event ->
                val phoneNumber = canonicalPhoneNumber(event.phoneNumber) ?: return@mapNotNull null
                val count = recentCountsByNumber[phoneNumber] ?: return@mapNotNull null
                event.id to RecurringCallInfo(
                    callCount = count,
                    windowDays = RECURRING_WINDOW_DAYS
                )
            }
            .toMap()
    }

    // Returns null when the normalized number contains no digits.
    private fun canonicalPhoneNumber(value: String): String? {
        val interpreted = phoneNumberInterpreter.interpret(value)
        // With no digits there is nothing to compare, so such events take part in no recurring
        // count.
        if (interpreted.normalized.none { it.isDigit() }) {
            return null
        }

        // Local numbers use the interpreter's local match value while other origins use the
        // normalized form, so two inputs the interpreter resolves to the same value share one
        // count.
        return when (interpreted.origin) {
            PhoneNumberOrigin.LOCAL -> interpreted.localMatchValue
            PhoneNumberOrigin.INTERNATIONAL,
            PhoneNumberOrigin.UNKNOWN -> interpreted.normalized
        }
    }

    private fun buildDailyBlocked(
        blockedEvents: List<CallScreeningEvent>,
        today: LocalDate,
        days: Int,
        zoneId: ZoneId
    ): List<DailyBlockCount> {
        // For days = 7 and today the 10th, the first bucket is the 4th.
        val startDate = today.minusDays((days - 1).toLong())
        val counts = blockedEvents.asSequence()
            .map { event -> eventDate(event.timestampEpochMillis, zoneId) }
            .filter { eventDate -> eventDate in startDate..today }
            .groupingBy { eventDate -> eventDate }
            .eachCount()

        // Days with no blocks get a zero entry, so the list always has exactly days entries,
        // oldest first.
        return (0 until days).map { offset ->
            val date = startDate.plusDays(offset.toLong())
            DailyBlockCount(date = date, blockedCount = counts[date] ?: 0)
        }
    }

    private fun buildRuleMatches(blockedEvents: List<CallScreeningEvent>): List<RuleMatchCount> {
        // Matches are grouped by rule id, match type and pattern together, so one rule id with two
        // patterns yields two rows; rows are ordered by count descending, then pattern, then match
        // type name.
        return blockedEvents.asSequence()
            .flatMap { event -> event.matchedRules.asSequence() }
            .groupingBy { match ->
                RuleSnapshotKey(
                    ruleId = match.ruleId,
                    matchType = match.matchType,
                    pattern = match.pattern
                )
            }
            .eachCount()
            .map { (key, count) ->
                RuleMatchCount(
                    ruleId = key.ruleId,
                    matchType = key.matchType,
                    pattern = key.pattern,
                    count = count
                )
            }
            .sortedWith(
                compareByDescending<RuleMatchCount> { it.count }
                    .thenBy { it.pattern }
                    .thenBy { it.matchType.name }
            )
    }

    /**
     * The same instant can fall on different dates in different zones, so the clock's zone is
     * always passed in.
     */
    private fun eventDate(timestampEpochMillis: Long, zoneId: ZoneId): LocalDate {
        return Instant.ofEpochMilli(timestampEpochMillis)
            .atZone(zoneId)
            .toLocalDate()
    }

    private data class RuleSnapshotKey(
        val ruleId: String,
        val matchType: RuleMatchType,
        val pattern: String
    )

    private companion object {
        const val DEFAULT_DAYS = 7
        const val DEFAULT_RECENT_LIMIT = 20
        const val RECURRING_WINDOW_DAYS = 7
        const val MIN_RECURRING_CALL_COUNT = 3
    }
}
