/*
 * Turns one call evaluation into a stored screening event, taking the id and timestamp from
 * injected functions so tests can fix both. It returns true once the repository append returns and
 * false if building or appending threw, so a recording failure never reaches the caller as an
 * exception.
 */
package app.barrera.application

import app.barrera.domain.CallEvaluationResult
import app.barrera.domain.CallEventRepository
import app.barrera.domain.CallScreeningEvent
import app.barrera.domain.MatchedRuleSnapshot
import java.util.UUID

class CallEventRecorder(
    private val repository: CallEventRepository,
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    fun recordSafely(incomingNumber: String, evaluation: CallEvaluationResult): Boolean {
        return try {
            val event = CallScreeningEvent(
                id = newId(),
                timestampEpochMillis = currentTimeMillis(),
                phoneNumber = incomingNumber,
                decision = evaluation.decision,
                matchedRules = evaluation.matchedRules.map { rule ->
                    MatchedRuleSnapshot(
                        ruleId = rule.id,
                        matchType = rule.matchType,
                        pattern = rule.pattern,
                    )
                },
                blockReasons = evaluation.blockReasons,
                allowReasons = evaluation.allowReasons,
            )
            repository.append(event)
            true
        } catch (e: Exception) {
            false
        }
    }
}
