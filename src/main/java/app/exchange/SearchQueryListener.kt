package app.exchange

/** A child of SwapWrapperFragment that filters its list by the wrapper's search box. */
interface SearchQueryListener {
    fun filterByQuery(query: String)
}
