/*
 * Stores call screening events in a text file with one event per line and tab-separated fields.
 * Every text field is Base64-encoded, so tabs and newlines inside values cannot break the layout.
 * Reading parses each line on its own and skips lines that do not parse. Lines with 5 or 6 fields
 * come from older layouts and are filled in with inferred or empty reasons. Appending and clearing
 * rewrite the whole file through a temporary file that is then moved over the target, under one
 * lock shared by every instance.
 */
package app.barrera.data

import app.barrera.domain.CallAllowReason
import app.barrera.domain.CallBlockReason
import app.barrera.domain.CallDecision
import app.barrera.domain.CallEventRepository
import app.barrera.domain.CallScreeningEvent
import app.barrera.domain.MatchedRuleSnapshot
import app.barrera.domain.RuleMatchType

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

class FileCallEventRepository(
    private val storageFile: File,
) : CallEventRepository {
    /**
     * Takes the same lock as the writers, so a read never interleaves with a rewrite made from
     * this process.
     */
    override fun getAll(): List<CallScreeningEvent> = synchronized(FILE_LOCK) {
        readEvents()
    }

    override fun append(event: CallScreeningEvent) {
        synchronized(FILE_LOCK) {
            // Append is a full read, modify and rewrite, so its cost grows with the number of
            // stored events. Lines that failed to parse are not carried over and disappear from
            // the file.
            val events = readEvents().toMutableList()
            events += event
            persist(events)
        }
    }

    override fun clear() {
        synchronized(FILE_LOCK) {
            // Leaves an empty file in place rather than deleting it.
            persist(emptyList())
        }
    }

    private fun readEvents(): List<CallScreeningEvent> {
        if (!storageFile.exists()) {
            return emptyList()
        }

        // A corrupt line becomes null and is skipped, so one bad record does not hide the others.
        return storageFile.readLines(Charsets.UTF_8).mapNotNull(::parseEvent)
    }

    private fun persist(events: List<CallScreeningEvent>) {
        ensureParentDirectory()

        // The temporary file sits beside the target, which lets the move replace it within one
        // directory. It falls back to "." when the path has no parent.
        val tempFile = File(storageFile.parentFile ?: File("."), "${storageFile.name}.tmp")
        // An empty list writes a zero-length file rather than the single newline that joinToString
        // would produce from its postfix.
        val payload = if (events.isEmpty()) {
            ""
        } else {
            events.joinToString(separator = "\n", postfix = "\n", transform = ::serializeEvent)
        }
        tempFile.writeText(payload, Charsets.UTF_8)

        try {
            // With an atomic replace, a reader sees either the old file or the new one, never a
            // half-written file.
            Files.move(
                tempFile.toPath(),
                storageFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Used where the file system cannot move atomically. The replace still happens, but
            // without the all-or-nothing guarantee.
            Files.move(
                tempFile.toPath(),
                storageFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    private fun ensureParentDirectory() {
        val parent = storageFile.parentFile ?: return
        // The second exists check covers mkdirs returning false because something else created the
        // directory in between.
        if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw IOException("Unable to create event storage directory.")
        }
    }

    /**
     * The field order is id, timestamp, decision, phone, matched rules, block reasons, allow
     * reasons, which parseEvent reads by index. The timestamp and enum name are written raw
     * because neither contains a tab.
     */
    private fun serializeEvent(event: CallScreeningEvent): String = listOf(
        event.id.encode(),
        event.timestampEpochMillis.toString(),
        event.decision.name,
        event.phoneNumber.encode(),
        event.matchedRules.encodeMatchedRules(),
        event.blockReasons.encodeBlockReasons(),
        event.allowReasons.encodeAllowReasons(),
    ).joinToString(separator = "\t")

    private fun parseEvent(line: String): CallScreeningEvent? {
        // The field count selects the layout: 5 is legacy, 6 adds block reasons, 7 adds allow
        // reasons. For example, a 6-field line reads block reasons from parts[5] and gets empty
        // allow reasons.
        val parts = line.split('\t')
        if (
            parts.size != LEGACY_EVENT_FIELD_COUNT &&
            parts.size != BLOCK_REASON_EVENT_FIELD_COUNT &&
            parts.size != EVENT_FIELD_COUNT
        ) {
            return null
        }

        val id = parts[0].decode() ?: return null
        val timestamp = parts[1].toLongOrNull() ?: return null
        // An unknown decision name drops the whole line instead of throwing.
        val decision = try {
            CallDecision.valueOf(parts[2])
        } catch (_: IllegalArgumentException) {
            return null
        }

        val phoneNumber = parts[3].decode() ?: return null
        val matchedRules = parts[4].decodeMatchedRules() ?: return null
        val blockReasons = if (parts.size >= BLOCK_REASON_EVENT_FIELD_COUNT) {
            parts[5].decodeBlockReasons() ?: return null
        } else {
            // Five-field lines carry no block reasons, so they are reconstructed from the decision
            // and the rules.
            inferLegacyBlockReasons(decision, matchedRules)
        }
        val allowReasons = if (parts.size == EVENT_FIELD_COUNT) {
            parts[6].decodeAllowReasons() ?: return null
        } else {
            emptySet()
        }

        return CallScreeningEvent(
            id = id,
            timestampEpochMillis = timestamp,
            phoneNumber = phoneNumber,
            decision = decision,
            matchedRules = matchedRules,
            blockReasons = blockReasons,
            allowReasons = allowReasons,
        )
    }

    /**
     * Each rule becomes a tab-joined line, and the rules are joined by newlines. That block is
     * encoded again so it fits inside a single tab field of the event line. An empty list encodes
     * to an empty string.
     */
    private fun List<MatchedRuleSnapshot>.encodeMatchedRules(): String = joinToString(separator = "\n") { rule ->
        listOf(
            rule.ruleId.encode(),
            rule.matchType.name,
            rule.pattern.encode(),
        ).joinToString(separator = "\t")
    }.encode()

    private fun String.decodeMatchedRules(): List<MatchedRuleSnapshot>? {
        val encodedRules = decode() ?: return null
        // Without this check, an empty string would yield one empty line from lineSequence and
        // fail the three-field check.
        if (encodedRules.isBlank()) {
            return emptyList()
        }

        val rules = ArrayList<MatchedRuleSnapshot>()
        for (line in encodedRules.lineSequence()) {
            val parts = line.split('\t')
            // One malformed rule invalidates the whole event.
            if (parts.size != MATCHED_RULE_FIELD_COUNT) {
                return null
            }

            val ruleId = parts[0].decode() ?: return null
            val matchType = try {
                RuleMatchType.valueOf(parts[1])
            } catch (_: IllegalArgumentException) {
                return null
            }
            val pattern = parts[2].decode() ?: return null

            rules += MatchedRuleSnapshot(
                ruleId = ruleId,
                matchType = matchType,
                pattern = pattern,
            )
        }
        return rules
    }

    /**
     * Sorting by name makes the same set always serialize to the same text.
     */
    private fun Set<CallAllowReason>.encodeAllowReasons(): String = sortedBy { reason ->
        reason.name
    }.joinToString(separator = "\n") { reason ->
        reason.name
    }.encode()

    private fun String.decodeAllowReasons(): Set<CallAllowReason>? {
        val encodedReasons = decode() ?: return null
        if (encodedReasons.isBlank()) {
            return emptySet()
        }

        // LinkedHashSet keeps the order from the file, and repeated names collapse into one entry.
        val reasons = LinkedHashSet<CallAllowReason>()
        for (reason in encodedReasons.lineSequence()) {
            reasons += try {
                CallAllowReason.valueOf(reason)
            } catch (_: IllegalArgumentException) {
                return null
            }
        }
        return reasons
    }

    private fun Set<CallBlockReason>.encodeBlockReasons(): String = sortedBy { reason ->
        reason.name
    }.joinToString(separator = "\n") { reason ->
        reason.name
    }.encode()

    private fun String.decodeBlockReasons(): Set<CallBlockReason>? {
        val encodedReasons = decode() ?: return null
        if (encodedReasons.isBlank()) {
            return emptySet()
        }

        val reasons = LinkedHashSet<CallBlockReason>()
        for (reason in encodedReasons.lineSequence()) {
            reasons += try {
                CallBlockReason.valueOf(reason)
            } catch (_: IllegalArgumentException) {
                // Any unknown reason name rejects the event rather than dropping just that reason.
                return null
            }
        }
        return reasons
    }

    /**
     * Only blocked calls get a reason. A legacy block with at least one matched rule counts as
     * MANUAL_RULE; with no rules it counts as LEGACY_UNKNOWN. A non-block decision gets an empty
     * set.
     */
    private fun inferLegacyBlockReasons(
        decision: CallDecision,
        matchedRules: List<MatchedRuleSnapshot>,
    ): Set<CallBlockReason> = when {
        decision != CallDecision.BLOCK -> emptySet()
        matchedRules.isNotEmpty() -> setOf(CallBlockReason.MANUAL_RULE)
        else -> setOf(CallBlockReason.LEGACY_UNKNOWN)
    }

    /**
     * The standard Base64 alphabet has no tab or newline, so the encoded text never collides with
     * either separator.
     */
    private fun String.encode(): String = Base64.getEncoder().encodeToString(toByteArray(Charsets.UTF_8))

    /**
     * Invalid Base64 yields null, which the callers treat as a corrupt line or field.
     */
    private fun String.decode(): String? = try {
        String(Base64.getDecoder().decode(this), Charsets.UTF_8)
    } catch (_: IllegalArgumentException) {
        null
    }

    private companion object {
        /**
         * The lock lives in the companion object, so all instances in the process share it, even
         * ones pointing at different files.
         */
        val FILE_LOCK = Any()
        const val LEGACY_EVENT_FIELD_COUNT = 5
        const val BLOCK_REASON_EVENT_FIELD_COUNT = 6
        const val EVENT_FIELD_COUNT = 7
        const val MATCHED_RULE_FIELD_COUNT = 3
    }
}
