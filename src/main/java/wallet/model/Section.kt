package wallet.model

/**
 * Holds a title with its position; neither changes after creation.
 */
class Section(val position: Int, val title: String)
