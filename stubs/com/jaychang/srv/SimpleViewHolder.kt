// Stand-in for com.jaychang.srv.SimpleViewHolder of the SimpleRecyclerView library
// (com.github.jaychang0917:SimpleRecyclerView), which cannot be had here. Only what the app uses.
package com.jaychang.srv

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The holder every cell's view holder extends. */
open class SimpleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
