/*
 * Renders one chain's group of bookmarks: the row shows the chain token's logo and name and fills
 * a nested list with one inner cell per bookmark. The outer cell hands its click listener to that
 * list and its action listener to each inner cell. Each inner cell's overflow button opens a
 * two-item drop-down, and the chosen item calls back edit or delete for that cell's bookmark. Both
 * layouts are chosen from the pro flag each time they are read.
 */
package app.home.cells

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.extensions.loadImageInto
import app.list.ListItem
import app.setup.ViewIds

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.Bookmark
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView

import wallet.model.BookmarkChain

class ChainBookmarkCell(private val bookmarkChain: BookmarkChain, private val onBookmarkClicked: ListItem.CellClickListener<Bookmark>, val callback: BookmarkActionListener): CellAdapter<BookmarkChain>(bookmarkChain) {

    override val layoutRes: Int
        get() = if (AppFlags.isProUser()) R.layout.item_chain_bookmark_pro else R.layout.item_chain_bookmark

    override fun bindView(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        with(holder.view) {
            // The chain code is looked up as a token; when nothing matches, a null logo is passed
            // along with the default coin drawable, and the name is set to null.
            val token = Token.findByCode(bookmarkChain.chain)
            val imvChain: ImageView = findViewById(ViewIds.imvChain)
            imvChain.loadImageInto(token?.logo, R.drawable.ic_coindefault)
            findViewById<TextView>(ViewIds.txtChainName).text = token?.name
            findViewById<EmptyRecyclerView>(ViewIds.rvBookmarks).setOnCellClickListener(onBookmarkClicked)
            // The inner cells are built again on every bind, one per bookmark, in the order the
            // chain stores them, each sharing the same action listener.
            findViewById<EmptyRecyclerView>(ViewIds.rvBookmarks).setCells(bookmarkChain.bookmarks.map {
                BookmarkCell(it, callback)
            })
        }
    }

    interface BookmarkActionListener {
        fun onEdit(bookmark: Bookmark)
        fun onDelete(bookmark: Bookmark)
    }

    inner class BookmarkCell(val bookmark: Bookmark, private val onMoreListener: BookmarkActionListener) : CellAdapter<Bookmark>(bookmark) {
        override val layoutRes: Int
            get() = if (AppFlags.isProUser()) R.layout.item_bookmark_pro else R.layout.item_bookmark

        private fun View.showMenu() {
            // The items are built in the order edit, then delete, and onMenuItemSelected relies on
            // that order when it maps positions.
            DropDown.Builder(
                context = context,
                items = listOf(R.string.edit, R.string.delete).map { context.getString(it) }
            ).anchorTo(this).setOnItemClick { parent, view, position, id ->
                onMenuItemSelected(parent, view, position, id)
            }.build().show()
        }

        private fun onMenuItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // Position 0 means edit; every other position is treated as delete.
            when (position) {
                0 -> onMoreListener.onEdit(bookmark)
                else -> onMoreListener.onDelete(bookmark)
            }
        }

        override fun bindView(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
            with(holder.view) {
                val imvBookmark: ImageView = findViewById<ImageView>(ViewIds.imvBookmark).apply {
                    loadImageInto(bookmark.favicon)
                }
                findViewById<TextView>(ViewIds.txtBookmarkName).text = bookmark.name
                // The listener is set again on each bind, so a recycled view acts on the bookmark
                // it is now bound to.
                findViewById<AppCompatImageView>(ViewIds.imvMore).setOnClickListener {
                    it.showMenu()
                }
            }
        }
    }
}
