/*
 * Exercises RuleService against a real FileRuleRepository in a temporary folder, so every
 * assertion reads what actually reached disk. The tests cover validation before any write and the
 * reuse of an existing exact rule when a number is blocked. They also cover a compare-then-disable
 * step that a MatchedRuleSnapshot guards.
 */
package app.barrera.application

import app.barrera.data.FileRuleRepository
import app.barrera.domain.MatchedRuleSnapshot
import app.barrera.domain.RuleMatchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class RuleServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The repository is lazy because folder.root only exists once the TemporaryFolder rule has
     * run.
     */
    private val repository by lazy { FileRuleRepository(File(folder.root, "rules.dat")) }
    private val service by lazy { RuleService(repository) }

    @Test
    fun patternsWithoutDigitsAreRefusedBeforeAnythingIsWritten() {
        val rule = service.createRule(RuleMatchType.STARTS_WITH, "600")

        // A pattern with no digits, such as a plus and spaces or an empty string, throws
        // IllegalArgumentException. An unknown id throws NoSuchElementException.
        assertThrows(IllegalArgumentException::class.java) { service.createRule(RuleMatchType.EXACT, " + ") }
        assertThrows(IllegalArgumentException::class.java) { service.updateRule(rule.id, RuleMatchType.EXACT, "") }
        assertThrows(NoSuchElementException::class.java) { service.setEnabled("missing", false) }
        // The file still holds only the first rule, which shows that the rejected calls wrote
        // nothing.
        assertEquals(listOf(rule), repository.getAll())
    }

    @Test
    fun blockingANumberReusesAnExactRuleInAnyFormatAndReenablesIt() {
        val saved = service.createRule(RuleMatchType.EXACT, "+56 9 1234 5678")
        service.setEnabled(saved.id, false)

        // "912345678" and "+56 9 1234 5678" normalise to the same number, so the disabled rule is
        // re-enabled and no second rule is created.
        val blocked = service.blockNumber("912345678")

        assertEquals(saved.copy(enabled = true), blocked)
        assertEquals(listOf(blocked), repository.getAll())
        // A foreign number keeps its country prefix and loses its spaces: "+34 912 345 678" is
        // stored as "+34912345678".
        assertEquals("+34912345678", service.blockNumber("+34 912 345 678").pattern)
    }

    @Test
    fun aMatchedRuleIsDisabledOnlyWhileItStillEqualsTheSnapshot() {
        val rule = service.createRule(RuleMatchType.STARTS_WITH, "600")
        val snapshot = MatchedRuleSnapshot(rule.id, rule.matchType, rule.pattern)
        service.updateRule(rule.id, RuleMatchType.STARTS_WITH, "601")

        // The pattern is now "601", which no longer equals the snapshot's "600", so nothing is
        // disabled.
        assertFalse(service.disableRuleIfMatchesSnapshot(snapshot))
        assertTrue(repository.getAll().single().enabled)

        service.updateRule(rule.id, RuleMatchType.STARTS_WITH, "600")
        assertTrue(service.disableRuleIfMatchesSnapshot(snapshot))
        // Once the rule is disabled, a second call returns false.
        assertFalse(service.disableRuleIfMatchesSnapshot(snapshot))
        assertEquals(rule.copy(enabled = false), repository.getAll().single())
    }
}
