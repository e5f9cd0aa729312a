/*
 * Manages call-blocking rules kept in a RuleRepository, covering creating, editing, enabling,
 * disabling and deleting them, with each change written back by one upsert or delete. Every lookup
 * reads the full list from repository.getAll() and scans it, so no state is kept between calls.
 * Patterns must contain a digit, ids must not be blank, and new ids are checked for collisions
 * before use. Exact blocks are compared in the canonical form from PhoneNumberInterpreter, so two
 * inputs that canonicalize to the same value share one rule.
 */
package app.barrera.application

import app.barrera.domain.CallRule
import app.barrera.domain.MatchedRuleSnapshot
import app.barrera.domain.PhoneNumberInterpreter
import app.barrera.domain.PhoneNumberOrigin
import app.barrera.domain.RuleMatchType
import app.barrera.domain.RuleRepository
import java.util.UUID

class RuleService(
    private val repository: RuleRepository,
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
    private val phoneNumberInterpreter: PhoneNumberInterpreter = PhoneNumberInterpreter(),
) {
    fun listRules(): List<CallRule> = repository.getAll()

    fun createRule(
        matchType: RuleMatchType,
        pattern: String,
    ): CallRule {
        validatePattern(pattern)
        val rule = CallRule(
            id = createId(),
            matchType = matchType,
            pattern = pattern,
            enabled = true,
        )
        repository.upsert(rule)
        return rule
    }

    // Returns an existing EXACT rule whose stored pattern canonicalizes to the same value,
    // re-enabling it if it was disabled. A new enabled rule is created only when no such rule
    // exists.
    fun blockNumber(phoneNumber: String): CallRule {
        val exactPattern = canonicalExactPattern(phoneNumber)
        validatePattern(exactPattern)

        // Stored patterns are canonicalized again here because rules saved through createRule or
        // updateRule keep their raw pattern text.
        val existingRule = repository.getAll()
            .firstOrNull { rule ->
                rule.matchType == RuleMatchType.EXACT &&
                    canonicalExactPattern(rule.pattern) == exactPattern
            }
        if (existingRule != null) {
            if (existingRule.enabled) {
                return existingRule
            }

            val enabledRule = existingRule.copy(enabled = true)
            repository.upsert(enabledRule)
            return enabledRule
        }

        return createRule(
            matchType = RuleMatchType.EXACT,
            pattern = exactPattern,
        )
    }

    // Disables the rule only if it is still enabled and its type and pattern equal the snapshot.
    // If the rule was edited, disabled or deleted since the snapshot, nothing is written and false
    // is returned.
    fun disableRuleIfMatchesSnapshot(snapshot: MatchedRuleSnapshot): Boolean {
        if (snapshot.ruleId.isBlank()) {
            return false
        }

        val currentRule = repository.getAll().firstOrNull { it.id == snapshot.ruleId } ?: return false
        val matchesSnapshot = currentRule.enabled &&
            currentRule.matchType == snapshot.matchType &&
            currentRule.pattern == snapshot.pattern
        if (!matchesSnapshot) {
            return false
        }

        repository.upsert(currentRule.copy(enabled = false))
        return true
    }

    fun updateRule(
        id: String,
        matchType: RuleMatchType,
        pattern: String,
    ): CallRule {
        validatePattern(pattern)
        // Pattern validation runs before the lookup, so an invalid pattern fails with
        // IllegalArgumentException even for an unknown id.
        val current = findRule(id)
        val updated = current.copy(
            matchType = matchType,
            pattern = pattern,
        )
        repository.upsert(updated)
        return updated
    }

    fun setEnabled(
        id: String,
        enabled: Boolean,
    ): CallRule {
        val current = findRule(id)
        val updated = current.copy(enabled = enabled)
        repository.upsert(updated)
        return updated
    }

    // The id is not checked for existence here, so what happens for an unknown id depends on
    // repository.delete.
    fun deleteRule(id: String) {
        require(id.isNotBlank()) { "Rule id must not be blank." }
        repository.delete(id)
    }

    // Throws IllegalArgumentException for a blank id and NoSuchElementException when no rule has
    // that id.
    private fun findRule(id: String): CallRule {
        require(id.isNotBlank()) { "Rule id must not be blank." }
        return repository
            .getAll()
            .firstOrNull { it.id == id }
            ?: throw NoSuchElementException("Rule not found.")
    }

    // LOCAL and UNKNOWN numbers compare by localMatchValue, while INTERNATIONAL numbers compare by
    // normalized.
    private fun canonicalExactPattern(value: String): String {
        val interpreted = phoneNumberInterpreter.interpret(value)
        return when (interpreted.origin) {
            PhoneNumberOrigin.LOCAL,
            PhoneNumberOrigin.UNKNOWN,
            -> interpreted.localMatchValue
            PhoneNumberOrigin.INTERNATIONAL -> interpreted.normalized
        }
    }

    private fun validatePattern(pattern: String) {
        require(pattern.any(Char::isDigit)) { "Rule pattern must contain at least one digit." }
    }

    private fun createId(): String {
        val id = idFactory()
        require(id.isNotBlank()) { "Generated rule id must not be blank." }
        // Rejects an id from idFactory that is already in use, so the new rule is never written
        // over an existing one.
        require(repository.getAll().none { it.id == id }) { "Generated rule id already exists." }
        return id
    }
}
