package app.barrera.ui.rules

/** Devuelve null para cualquier item (contentType por defecto de la lista). */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so every item gets the same result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
