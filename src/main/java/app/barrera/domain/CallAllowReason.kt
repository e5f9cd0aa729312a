/*
 * Enumerates reasons that can be recorded for letting a call through.
 */
package app.barrera.domain

enum class CallAllowReason {
    TRUSTED_EXCEPTION,
}
