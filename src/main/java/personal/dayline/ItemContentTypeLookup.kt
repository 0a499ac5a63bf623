package personal.dayline

// Maps a lazy-list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is ever called.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
