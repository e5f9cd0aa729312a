/*
 * Covers the line-based file formats of the call event, trusted number and rule repositories.
 * Fields are separated by tabs, and text fields are Base64 encoded so that tabs and newlines
 * inside values survive. The tests write raw lines by hand to check how lines without block
 * reasons, and malformed lines, are read.
 */
package app.barrera.data

import app.barrera.domain.CallBlockReason
import app.barrera.domain.CallDecision
import app.barrera.domain.CallScreeningEvent
import app.barrera.domain.MatchedRuleSnapshot
import app.barrera.domain.RuleMatchType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.Base64

class FileRepositoriesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Encodes one raw field as the hand-written lines below need it.
     */
    private fun String.b64() = Base64.getEncoder().encodeToString(toByteArray())

    @Test
    fun callEventsRoundTripAndLegacyLinesGetInferredBlockReasons() {
        val file = File(folder.root, "call_events.dat")
        // A tab and a newline inside the snapshot fields must survive the round trip unchanged.
        val rule = MatchedRuleSnapshot("r\t1", RuleMatchType.CONTAINS, "9\n1")
        val event = CallScreeningEvent("e1", 5L, "+56 9 1", CallDecision.BLOCK, listOf(rule), setOf(CallBlockReason.MANUAL_RULE))
        FileCallEventRepository(file).append(event)
        // A matched-rule snapshot is its own tab-joined list of fields, which is then encoded
        // again as a single field.
        val matched = listOf("r2".b64(), "EXACT", "911".b64()).joinToString("\t").b64()
        // These lines have five fields and no block-reason column. The timestamp "x" on e4 isn't a
        // number, so that line is dropped.
        file.appendText(
            listOf("e2".b64(), "6", "BLOCK", "911".b64(), matched).joinToString("\t") + "\n" +
                listOf("e3".b64(), "7", "BLOCK", "922".b64(), "".b64()).joinToString("\t") + "\n" +
                listOf("e4".b64(), "x", "BLOCK", "933".b64(), "".b64()).joinToString("\t") + "\n",
        )

        val events = FileCallEventRepository(file).getAll()

        assertEquals(event, events[0])
        assertEquals(listOf("e2", "e3"), events.drop(1).map { it.id })
        // With no stored reasons, a line that has a matched rule gets MANUAL_RULE and one that has
        // none gets LEGACY_UNKNOWN.
        assertEquals(setOf(CallBlockReason.MANUAL_RULE), events[1].blockReasons)
        assertEquals(setOf(CallBlockReason.LEGACY_UNKNOWN), events[2].blockReasons)
    }

    @Test
    fun trustedNumbersWithoutAPlusAreMigratedToTheChilePrefixAndMerged() {
        val file = File(folder.root, "trusted_numbers.dat")
        // "912" has no plus, so it becomes "+56912" and merges with the existing entry. The empty
        // entry and the line that isn't Base64 are dropped.
        file.writeText(listOf("912", "+56912", "+34911", "").joinToString("\n") { it.b64() } + "\nnot base64!\n")

        assertEquals(listOf("+34911", "+56912"), FileTrustedNumberRepository(file).getAll())
        // Reading also rewrites the file with only the two cleaned entries.
        assertEquals(2, file.readLines().size)

        val repository = FileTrustedNumberRepository(file)
        // "912" normalises to "+56912", which is already stored, so the file doesn't grow.
        repository.add("912")
        assertEquals(2, file.readLines().size)
        repository.add("933")
        repository.remove("933")
        assertEquals(listOf("+34911", "+56912"), repository.getAll())
    }

    @Test
    fun malformedRuleLinesAreSkipped() {
        val file = File(folder.root, "rules.dat")
        // A rule line holds an id, a match type, a 1 or 0 enabled flag and a Base64 pattern. An
        // unknown type, a flag other than 1 or 0, or a missing pattern makes the line skipped.
        file.writeText(
            listOf(
                "b\tSTARTS_WITH\t1\t${"9".b64()}",
                "a\tEXACT\t0\t${"911".b64()}",
                "c\tPREFIX\t1\t${"9".b64()}",
                "d\tEXACT\tyes\t${"9".b64()}",
                "e\tEXACT\t1",
            ).joinToString("\n"),
        )

        // The remaining rules come back ordered by id, not in file order.
        assertEquals(listOf("a", "b"), FileRuleRepository(file).getAll().map { it.id })
    }
}
