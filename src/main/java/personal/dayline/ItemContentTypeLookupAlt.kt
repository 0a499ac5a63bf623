package personal.dayline

// Maps a lazy-list index to the content type of the item at that index.
class ItemContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * The element, possibly null, goes to contentType unchanged; a bad index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
