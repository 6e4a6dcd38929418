package paging

/**
 * A paged list screen that can be told to start over from its first page.
 */
interface Pageable {
    fun onReload()
}
