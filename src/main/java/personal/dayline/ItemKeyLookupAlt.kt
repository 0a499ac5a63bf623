package personal.dayline

// Maps a lazy-list index to the key of the item at that index.
class ItemKeyLookupAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * The element, possibly null, goes to key unchanged; a bad index throws.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }

}
