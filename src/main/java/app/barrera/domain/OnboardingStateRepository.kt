/*
 * Reads and writes one completed flag; only writing declares an IOException.
 */
package app.barrera.domain

import java.io.IOException

interface OnboardingStateRepository {
    fun isCompleted(): Boolean

    @Throws(IOException::class)
    fun setCompleted(completed: Boolean)
}
