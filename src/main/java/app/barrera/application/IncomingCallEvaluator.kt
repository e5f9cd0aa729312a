/*
 * Decides whether an incoming call is allowed or blocked. The trusted-number check runs first and
 * returns ALLOW at once; otherwise manual rule results and the optional international block are
 * merged, and any block reason forces BLOCK. An error in any step counts as "no block from that
 * step".
 */
package app.barrera.application

import app.barrera.domain.CallAllowReason
import app.barrera.domain.CallBlockReason
import app.barrera.domain.CallDecision
import app.barrera.domain.CallEvaluationResult
import app.barrera.domain.CallRuleEngine
import app.barrera.domain.PhoneNumberInterpreter
import app.barrera.domain.PhoneNumberOrigin
import app.barrera.domain.ProtectionSettings
import app.barrera.domain.RuleRepository

class IncomingCallEvaluator(
    private val repository: RuleRepository,
    private val ruleEngine: CallRuleEngine = CallRuleEngine(),
    private val protectionSettingsProvider: () -> ProtectionSettings = { ProtectionSettings() },
    private val trustedNumberChecker: (String) -> Boolean = { false },
    private val phoneNumberInterpreter: PhoneNumberInterpreter = PhoneNumberInterpreter(),
) {
    fun evaluate(incomingNumber: String): CallDecision {
        return evaluateDetailed(incomingNumber).decision
    }

    fun evaluateDetailed(incomingNumber: String): CallEvaluationResult {
        // A checker that throws is treated as untrusted, so the number still goes through rule
        // evaluation.
        val isTrusted = runCatching { trustedNumberChecker(incomingNumber) }.getOrDefault(false)
        if (isTrusted) {
            return CallEvaluationResult(
                decision = CallDecision.ALLOW,
                allowReasons = setOf(CallAllowReason.TRUSTED_EXCEPTION),
            )
        }

        val manualRuleEvaluation = evaluateRulesSafely(incomingNumber)
        val blockReasons = manualRuleEvaluation.blockReasons.toMutableSet()
        val isInternationalBlocked = runCatching {
            // Settings are read on every evaluation, so changing the international toggle affects
            // the next call without rebuilding the evaluator.
            protectionSettingsProvider().blockInternationalCalls &&
                phoneNumberInterpreter.interpret(incomingNumber).origin == PhoneNumberOrigin.INTERNATIONAL
        }.getOrDefault(false)

        if (isInternationalBlocked) {
            blockReasons += CallBlockReason.INTERNATIONAL
        }

        // Example: the rules allow, but the number is international and blocking is enabled, so
        // blockReasons holds INTERNATIONAL and the decision is BLOCK.
        val decision = if (manualRuleEvaluation.decision == CallDecision.BLOCK || blockReasons.isNotEmpty()) {
            CallDecision.BLOCK
        } else {
            CallDecision.ALLOW
        }

        return manualRuleEvaluation.copy(
            decision = decision,
            blockReasons = blockReasons,
        )
    }

    // Any failure while loading or evaluating rules yields a bare ALLOW with no reasons.
    // MANUAL_RULE is set only when a BLOCK came with at least one matched rule.
    private fun evaluateRulesSafely(incomingNumber: String): CallEvaluationResult {
        return try {
            val rules = repository.getAll()
            val result = ruleEngine.evaluate(
                incomingNumber = incomingNumber,
                rules = rules,
            )

            if (result.decision == CallDecision.BLOCK && result.matchedRules.isNotEmpty()) {
                result.copy(blockReasons = setOf(CallBlockReason.MANUAL_RULE))
            } else {
                result
            }
        } catch (e: Exception) {
            CallEvaluationResult(CallDecision.ALLOW)
        }
    }
}
