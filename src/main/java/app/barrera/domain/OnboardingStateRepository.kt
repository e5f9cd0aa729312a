package app.barrera.domain

import java.io.IOException

interface OnboardingStateRepository {
    /**
     * Setting the flag may throw IOException, but reading it declares no exception.
     */
    @set:Throws(IOException::class)
    var isCompleted: Boolean
}
