package app.barrera.ui.rules

/** Lee un item de la lista por índice y devuelve su key. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index outside items' bounds makes items[index] throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
