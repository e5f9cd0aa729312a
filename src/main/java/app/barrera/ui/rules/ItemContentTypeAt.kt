package app.barrera.ui.rules

/** Lee un item de la lista por índice y devuelve su contentType. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range index throws; a null contentType result is passed through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
