/*
 * Enumerates reasons that can be recorded for blocking an incoming call.
 */
package app.barrera.domain

enum class CallBlockReason {
    MANUAL_RULE,
    INTERNATIONAL,
    LEGACY_UNKNOWN,
}
