/*
 * Screens each incoming call by loading the protection settings, trusted numbers and rules from
 * files under filesDir, evaluating the caller's number, and turning the ALLOW or BLOCK decision
 * into a CallResponse. The evaluator, rule engine and trusted-number check share one
 * PhoneNumberInterpreter and one settings snapshot for that call.
 */
package app.barrera.telephony

import android.telecom.Call
import android.telecom.CallScreeningService
import app.barrera.application.CallEventRecorder
import app.barrera.application.IncomingCallEvaluator
import app.barrera.application.TrustedNumberService
import app.barrera.data.FileCallEventRepository
import app.barrera.data.FileProtectionSettingsRepository
import app.barrera.data.FileRuleRepository
import app.barrera.data.FileTrustedNumberRepository
import app.barrera.domain.CallDecision
import app.barrera.domain.CallEvaluationResult
import app.barrera.domain.CallRuleEngine
import app.barrera.domain.PhoneNumberInterpreter
import app.barrera.domain.ProtectionSettings
import java.io.File

class BarreraCallScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // Non-incoming calls return here without any response or recorded event.
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) return

        val protectionSettingsRepository = FileProtectionSettingsRepository(
            File(filesDir, PROTECTION_SETTINGS_FILE_NAME)
        )
        // Any exception while reading settings falls back to default ProtectionSettings, so
        // screening still proceeds without a readable settings file.
        val protectionSettings = runCatching { protectionSettingsRepository.get() }
            .getOrDefault(ProtectionSettings())

        // The same localCountry feeds both the interpreter and the trusted-number service, so
        // rules and trusted checks read numbers against one country.
        val phoneNumberInterpreter = PhoneNumberInterpreter(localCountry = protectionSettings.localCountry)
        val trustedNumberService = TrustedNumberService(
            FileTrustedNumberRepository(File(filesDir, TRUSTED_NUMBERS_FILE_NAME)),
            protectionSettings.localCountry,
        )

        val evaluator = IncomingCallEvaluator(
            repository = FileRuleRepository(File(filesDir, RULES_FILE_NAME)),
            ruleEngine = CallRuleEngine(phoneNumberInterpreter = phoneNumberInterpreter),
            protectionSettingsProvider = { protectionSettings },
            trustedNumberChecker = { incomingNumber -> trustedNumberService.isTrustedNumber(incomingNumber) },
            phoneNumberInterpreter = phoneNumberInterpreter,
        )

        // A call with no handle is evaluated as an empty string; for a handle like tel:12345 this
        // yields 12345.
        val incomingNumber = callDetails.handle?.schemeSpecificPart.orEmpty()
        val evaluation = evaluator.evaluateDetailed(incomingNumber)

        val response = when (evaluation.decision) {
            CallDecision.ALLOW -> allowedResponse()
            CallDecision.BLOCK -> blockedResponse()
        }
        // The response is sent before the event is written, so the decision reaches the system
        // before any file write for this call.
        respondToCall(callDetails, response)
        recordCallEvent(incomingNumber, evaluation)
    }

    private fun recordCallEvent(incomingNumber: String, evaluation: CallEvaluationResult) {
        CallEventRecorder(FileCallEventRepository(File(filesDir, CALL_EVENTS_FILE_NAME)))
            .recordSafely(incomingNumber, evaluation)
    }

    /**
     * With no flags set, the call goes through normally.
     */
    private fun allowedResponse(): CallResponse = CallResponse.Builder()
        .build()

    /**
     * Blocked calls are disallowed, rejected and shown without a notification.
     */
    private fun blockedResponse(): CallResponse = CallResponse.Builder()
        .setDisallowCall(true)
        .setRejectCall(true)
        .setSkipNotification(true)
        .build()

    private companion object {
        const val RULES_FILE_NAME = "rules.dat"
        const val CALL_EVENTS_FILE_NAME = "call_events.dat"
        const val TRUSTED_NUMBERS_FILE_NAME = "trusted_numbers.dat"
        const val PROTECTION_SETTINGS_FILE_NAME = "protection_settings.dat"
    }
}
