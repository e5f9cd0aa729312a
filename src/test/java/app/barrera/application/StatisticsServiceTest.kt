/*
 * Checks the snapshot that StatisticsService builds from events stored in a real
 * FileCallEventRepository. A fixed clock pins "today" at noon in the America/Santiago zone. The
 * record helper places each event at 09:00 a chosen number of days earlier, so the day windows are
 * deterministic. The tests cover the seven-day series of blocked calls, totals and the order of
 * recent events. They also cover recurrence of one number across formats, and counts of blocked
 * events for each rule snapshot.
 */
package app.barrera.application

import app.barrera.data.FileCallEventRepository
import app.barrera.domain.CallDecision
import app.barrera.domain.CallScreeningEvent
import app.barrera.domain.MatchedRuleSnapshot
import app.barrera.domain.RuleMatchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

class StatisticsServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val zone = ZoneId.of("America/Santiago")
    private val today = LocalDate.of(2026, 12, 10)
    /**
     * The fixed clock carries the zone, so day boundaries in the snapshot fall on Santiago dates.
     */
    private val clock = Clock.fixed(today.atTime(12, 0).atZone(zone).toInstant(), zone)
    /**
     * newFile needs the TemporaryFolder rule to have run already, so the repository is created
     * lazily.
     */
    private val repository by lazy { FileCallEventRepository(folder.newFile("call_events.dat")) }
    private val service by lazy { StatisticsService(repository, clock) }

    private fun record(
        id: String,
        daysAgo: Long,
        number: String,
        decision: CallDecision = CallDecision.BLOCK,
        matchedRules: List<MatchedRuleSnapshot> = emptyList(),
    ) {
        // Recording at 09:00 local time keeps each event well inside its calendar day.
        val millis = today.minusDays(daysAgo).atTime(9, 0).atZone(zone).toInstant().toEpochMilli()
        repository.append(CallScreeningEvent(id, millis, number, decision, matchedRules))
    }

    @Test
    fun dailyBlockedCoversEachDayOfTheWindowOldestFirst() {
        record("a", daysAgo = 0, number = "911")
        record("b", daysAgo = 2, number = "912")
        record("c", daysAgo = 2, number = "913")
        record("d", daysAgo = 7, number = "914")
        record("e", daysAgo = 0, number = "915", decision = CallDecision.ALLOW)

        val snapshot = service.buildSnapshot()

        // The window holds seven days, oldest first: today minus six days through today.
        assertEquals((6L downTo 0L).map { today.minusDays(it) }, snapshot.dailyBlocked.map { it.date })
        // Event d, seven days old, falls outside the window. b and c give 2 on the day two days
        // back, and a gives 1 today. e is allowed, so it isn't counted.
        assertEquals(listOf(0, 0, 0, 0, 2, 0, 1), snapshot.dailyBlocked.map { it.blockedCount })
        assertEquals(1, snapshot.blockedToday)
        // The totals cover every event, including d outside the window: 5 evaluated, 4 blocked and
        // 1 allowed.
        assertEquals(listOf(5, 4, 1), listOf(snapshot.totalEvaluated, snapshot.totalBlocked, snapshot.totalAllowed))
        // Recent events come newest first. Events with the same timestamp, such as a and e, keep
        // the order in which they were recorded.
        assertEquals(listOf("a", "e", "b", "c", "d"), snapshot.recentEvents.map { it.id })
    }

    @Test
    fun recurrenceCountsCallsOfOneNumberInsideTheSevenDayWindow() {
        // One number in three formats within the window; another with its third call a day too old.
        record("r1", daysAgo = 0, number = "+56 9 1234 5678")
        // Allowed calls count towards recurrence as well.
        record("r2", daysAgo = 3, number = "912345678", decision = CallDecision.ALLOW)
        record("r3", daysAgo = 6, number = "+56912345678")
        record("o1", daysAgo = 0, number = "+56 2 2222 3333")
        record("o2", daysAgo = 1, number = "+56222223333")
        // o3 is seven days old, which leaves two calls in the window for that number, and two
        // calls aren't reported.
        record("o3", daysAgo = 7, number = "+56222223333")

        val recurring = service.buildSnapshot().recurringCallInfoByEventId

        assertEquals(RecurringCallInfo(callCount = 3, windowDays = 7), recurring["r1"])
        // Every event of the recurring number gets its own entry, not just the latest one.
        assertEquals(setOf("r1", "r2", "r3"), recurring.keys)
        assertNull(recurring["o1"])
    }

    @Test
    fun ruleMatchesCountBlockedEventsPerRuleSnapshotMostFirst() {
        val nines = MatchedRuleSnapshot("rule-1", RuleMatchType.STARTS_WITH, "9")
        val edited = MatchedRuleSnapshot("rule-1", RuleMatchType.STARTS_WITH, "98")
        val exact = MatchedRuleSnapshot("rule-2", RuleMatchType.EXACT, "+56911111111")
        record("a", daysAgo = 0, number = "911111111", matchedRules = listOf(nines, exact))
        // b is twenty days old but is still counted, so rule counts aren't limited to the
        // seven-day window.
        record("b", daysAgo = 20, number = "922222222", matchedRules = listOf(nines))
        record("c", daysAgo = 1, number = "981111111", matchedRules = listOf(edited))
        // d is allowed, so its exact-rule snapshot adds nothing.
        record("d", daysAgo = 1, number = "933333333", decision = CallDecision.ALLOW, matchedRules = listOf(exact))

        val matches = service.buildSnapshot().ruleMatches

        // Counts run highest first. The edited rule-1 snapshot with pattern "98" is a separate
        // entry from the "9" one.
        assertEquals(
            listOf(
                RuleMatchCount("rule-1", RuleMatchType.STARTS_WITH, "9", 2),
                RuleMatchCount("rule-2", RuleMatchType.EXACT, "+56911111111", 1),
                RuleMatchCount("rule-1", RuleMatchType.STARTS_WITH, "98", 1),
            ),
            matches,
        )
    }
}
