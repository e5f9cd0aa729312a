/*
 * Stores screening events by reading them all or appending one. Clearing throws
 * UnsupportedOperationException unless an implementation overrides it.
 */
package app.barrera.domain

import java.io.IOException

interface CallEventRepository {
    fun getAll(): List<CallScreeningEvent>

    @Throws(IOException::class)
    fun append(event: CallScreeningEvent)

    @Throws(IOException::class)
    fun clear() {
        throw UnsupportedOperationException("Clearing call events is not supported.")
    }
}
