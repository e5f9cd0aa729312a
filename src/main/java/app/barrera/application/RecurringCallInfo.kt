package app.barrera.application

/**
 * A call count and the day window it was counted over.
 */
data class RecurringCallInfo(
    val callCount: Int,
    val windowDays: Int,
)
