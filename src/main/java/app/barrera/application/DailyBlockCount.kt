/*
 * Pairs a calendar date with the number of calls blocked on it.
 */
package app.barrera.application

import java.time.LocalDate

data class DailyBlockCount(
    val date: LocalDate,
    val blockedCount: Int,
)
