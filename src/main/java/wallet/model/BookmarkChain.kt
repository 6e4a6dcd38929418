/*
 * Value holder pairing a chain string with its list of bookmarks.
 */
package wallet.model

import com.fenbefen.wallet.model.Bookmark

data class BookmarkChain(
    val chain: String,
    val bookmarks: ArrayList<Bookmark>)
