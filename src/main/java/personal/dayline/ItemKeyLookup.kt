package personal.dayline

// Maps a lazy-list index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * An index outside items throws IndexOutOfBoundsException before key is ever called.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }

}
