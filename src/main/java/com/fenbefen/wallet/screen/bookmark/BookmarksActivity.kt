/*
 * Lists every stored bookmark grouped by chain, one ChainBookmarkCell per group. bookChainList is
 * the in-memory model the cells mirror. Picking a bookmark returns it to the fragment that started
 * this screen with request 279. Edit opens AddBookmarkActivity, whose result is saved and
 * regrouped in onActivityResult. Delete removes the bookmark from its group and from Realm. A
 * Realm instance is opened in initViews and closed in onDestroy.
 */
package com.fenbefen.wallet.screen.bookmark

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import wallet.model.BookmarkChain
import app.home.cells.ChainBookmarkCell
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.Bookmark
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import app.config.AppFlags
import app.extensions.deleteFromRealmSafely
import app.extensions.saveObject
import io.realm.Realm
import app.setup.ViewIds

class BookmarksActivity : BaseActivity(){
    /**
     * Holds each chain at most once, in the same order as the cells, and delete depends on that to
     * address a cell by the same index.
     */
    val bookChainList = ArrayList<BookmarkChain>()

    private var realm: Realm? = null

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun returnBookmark(bookmark: Bookmark) {
        val intent = Intent()
        intent.putExtra(Bookmark::class.java.name, bookmark)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun rebuildCells() {
        val list = findViewById<EmptyRecyclerView>(ViewIds.rvBookmarks)
        // Replaces every cell with a fresh one built from bookChainList.
        list.setCells(bookChainList.map { ChainBookmarkCell(it, ::onBookmarkPicked, object : ChainBookmarkCell.BookmarkActionListener {
            override fun onEdit(bookmark: Bookmark) {
                val intent = Intent(this@BookmarksActivity, AddBookmarkActivity::class.java)
                intent.putExtra(Bookmark::class.java.name, bookmark)
                // 278: edit request, handled in onActivityResult
                startActivityForResult(intent, 278)
            }

            override fun onDelete(bookmark: Bookmark) {
                val index = bookChainList.indexOfFirst { it.chain == bookmark.chain }
                if (index < 0) return
                val bookmarkChain = bookChainList[index]
                bookmarkChain.bookmarks.remove(bookmark)
                bookmark.deleteFromRealmSafely()
                // An emptied group is dropped from both the list and the view at the same index,
                // keeping them aligned; otherwise only that group's cell is refreshed.
                if (bookmarkChain.bookmarks.size == 0) {
                    bookChainList.removeAt(index)
                    findViewById<EmptyRecyclerView>(ViewIds.rvBookmarks).removeCell(index)
                } else {
                    findViewById<EmptyRecyclerView>(ViewIds.rvBookmarks).updateCell(index, bookmarkChain)
                }
            }
        }) })
    }

    private fun onBookmarkPicked(bookmark: Bookmark) {
        returnBookmark(bookmark)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled edits or a missing result leave the list untouched.
        if (requestCode == 278 && resultCode == Activity.RESULT_OK && data != null) {
            val bookmark = (data.getParcelableExtra<Parcelable>(Bookmark::class.java.name)
                ?: throw NullPointerException(data.extras?.toString() ?: data.dataString)) as Bookmark
            // createdAt serves as the bookmark's identity; if no stored bookmark matches it,
            // nothing changes.
            val existingBookmark = Bookmark.findByCreatedAt(bookmark.createdAt) ?: return
            val existingChain = bookChainList.firstOrNull { it.chain == existingBookmark.chain }
            if (existingChain != null) {
                // Removes the stored copy from its old chain group first, so a changed chain does
                // not leave a duplicate behind.
                existingChain.bookmarks.remove(existingBookmark)
                if (existingChain.bookmarks.isEmpty()) {
                    bookChainList.remove(existingChain)
                }
            }
            bookmark.saveObject()
            val chain = bookChainList.firstOrNull { it.chain == bookmark.chain }
            // Adds to an existing group of the new chain, or appends a new group at the end.
            // Example: moving the only bookmark of chain A to a new chain B drops group A and
            // appends group B, after which every cell is rebuilt.
            chain?.bookmarks?.add(bookmark) ?: bookChainList.add(BookmarkChain(bookmark.chain, arrayListOf(bookmark)))
            rebuildCells()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance opened in initViews and clears the reference.
        realm?.close()
        realm = null
    }

    override fun getLayoutId() = R.layout.activity_bookmark

    override fun initViews() {
        if (AppFlags.isProUser()) {
            // The pro flag only swaps the empty-state image; the layout is the same for both.
            findViewById<EmptyRecyclerView>(ViewIds.rvBookmarks).emptyView!!.findViewById<AppCompatImageView>(ViewIds.imvEmpty).setImageResource(R.drawable.ic_bookmark_pro)
        }

        findViewById<AppCompatImageView>(ViewIds.btnBack).setOnClickListener { onBackClick(it) }
        // Keeps the default instance so onDestroy can close it, then loads every stored Bookmark.
        Realm.getDefaultInstance().also { realm = it }.let {
            val data = it.where(Bookmark::class.java).findAll()
            // Group bookmarks by chain, keeping the order in which chains first appear
            val tempList = linkedMapOf<String, ArrayList<Bookmark>>()
            data.forEach { item ->
                tempList.getOrPut(item.chain) { arrayListOf() }.add(item)
            }
            tempList.entries.forEach { item ->
                bookChainList.add(BookmarkChain(item.key, item.value))
            }
            rebuildCells()
        }
    }

    companion object {
        /**
         * Request code 279 lets the fragment recognise the picked bookmark in its own result
         * handler.
         */
        fun start(fragment: Fragment) {
            val intent = Intent(fragment.context, BookmarksActivity::class.java)
            fragment.startActivityForResult(intent, 279)
        }
    }
}
