package wallet.model

/**
 * Holds a title with its color; neither changes after creation.
 */
class Section(val color: Int, val title: String)
